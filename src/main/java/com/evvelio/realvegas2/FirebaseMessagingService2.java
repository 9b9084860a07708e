/*
 * Turns incoming FCM data messages into system notifications that open AppActivity. A message
 * needs both title and message entries. An optional offerId routes it to an offers channel under
 * an id taken from the current time; otherwise it goes to a reminders channel under the fixed id
 * 1. The offerId and notification id travel as intent extras, and each posted notification is
 * reported through FirebaseManager.trackEvent.
 */
package com.evvelio.realvegas2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FirebaseMessagingService2 extends FirebaseMessagingService {

    private static Log log = new Log("FirebaseMessagingServ2");

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        log.method();

        Map<String,String> data = remoteMessage.getData();

        log.d("data: " + data);

        String title = data.get("title");
        String message = data.get("message");

        // Messages lacking a title or a message are ignored, with no notification and no analytics
        // event.
        if (title == null || message == null) return;

        String offerId = data.get("offerId");

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;

        // pending intent
        Intent intent = new Intent(this, AppActivity.class);

        // reuse the activity instance if it is already on top of the task
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (offerId != null) intent.putExtra("offerId", offerId);

        // seconds elapsed since a fixed reference time
        int date = (int)(System.currentTimeMillis() / 1000L - 1527692642);

        // Offer notifications get an id per second, so offers in different seconds stack, while
        // two in the same second share an id and the later replaces the earlier.
        int notificationId;
        int requestCode;

        if (offerId != null) {
            notificationId = date;
            requestCode = date;
        } else {
            // reminders share a single id, so a new one replaces the previous
            notificationId = 1;
            requestCode = 1;
        }

        log.d("notificationId: " + notificationId);
        intent.putExtra("notificationId", notificationId);

        // With FLAG_UPDATE_CURRENT, a pending intent sharing a request code takes the new extras;
        // offers use their per-second code, so each keeps its own offerId.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // icon
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        // sound uri
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification.Builder notificationBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelId, channelName;

            if (offerId != null) {
                channelId = "offers";
                channelName = "Special Offers";
            } else {
                channelId = "reminders";
                channelName = "Reminders";
            }

            // NotificationChannel is introduced in Android Oreo so we have
            // to check for Android version first for backward compatibility to work

            log.d("channelId: " + channelId);
            log.d("channelName: " + channelName);

            // The channel is created only when missing, so later messages reuse it.
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);

            if (channel == null) {
                log.d("creating channel");
                channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            notificationBuilder = new Notification.Builder(this, channelId);

        } else {
            notificationBuilder = new Notification.Builder(this);
        }

        notificationBuilder.setContentIntent(pendingIntent)
            .setContentTitle(title)
            .setContentText(message)
            .setWhen(System.currentTimeMillis())
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(icon)
            .setStyle(new Notification.BigTextStyle().bigText(message))
            .setSound(soundUri)
            .setAutoCancel(true);

        Notification notification = notificationBuilder.build();
        notificationManager.notify(notificationId, notification);

        // Recorded only after the notification has been posted.
        FirebaseManager.trackEvent("notification_data_received");
    }
}
