/*
 * On each token refresh, reads and logs the new device token, tells FirebaseManager it changed and
 * subscribes the device to the "main" messaging topic.
 */
package com.evvelio.realvegas2;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

public class FirebaseInstanceIdService2 extends FirebaseInstanceIdService {

    private static Log log = new Log("FirebaseInstanceIdServ2");

    @Override
    public void onTokenRefresh() {
        log.method();

        String token = FirebaseInstanceId.getInstance().getToken();
        log.d("refreshed token: " + token);

        FirebaseManager.onDeviceTokenUpdated();

        FirebaseMessaging.getInstance().subscribeToTopic("main");
    }
}
