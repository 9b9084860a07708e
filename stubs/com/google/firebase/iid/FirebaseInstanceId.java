// Push-service stand-in for Firebase instance ids: the first getToken starts issuing this
// install's token, which is there from the next turn of the main looper on.
package com.google.firebase.iid;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private volatile String token;
    private boolean issuing;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null && !issuing) {
            issuing = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    token = UUID.randomUUID().toString();
                }
            });
        }
        return token;
    }
}
