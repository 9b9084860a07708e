/*
 * Turns each incoming push data message into a system notification that opens AppActivity. A
 * message lacking a "title" or "message" value is dropped with no notification and no tracking
 * event, and so is one that arrives when the notification manager is unavailable. A message
 * carrying an "offerId" gets a time-derived notification id, an offers channel and its own
 * PendingIntent. Every other message shares id 1 and a reminders channel. On Android O and later
 * the channel is created on first use before the builder is made, and the tracking event fires
 * only after a notification is posted.
 */
package com.evvelio.realvegas3;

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
    public void onMessageReceived(RemoteMessage message) {
        log.method();

        // Only the data map is read; the title and body come from its "title" and "message" keys.
        Map<String, String> data = message.getData();
        log.d("data: " + data);

        String title    = data.get("title");
        String body     = data.get("message");

        String offerId = null;

        if (title == null || body == null) {
            return;
        }

        offerId = data.get("offerId");

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        Intent intent = new Intent(this, AppActivity.class);
        // With FLAG_ACTIVITY_SINGLE_TOP, an AppActivity already on top of its task is reused and
        // receives the intent through onNewIntent instead of a new instance being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (offerId != null) {
            intent.putExtra("offerId", offerId);
        }

        // offers get a unique id based on seconds elapsed since a fixed point in time
        int requestCode = (int)((System.currentTimeMillis() / 1_000) - 1527692642L);
        int notificationId = requestCode;
        // Offers keep distinct ids so several can be shown side by side. Every non-offer message
        // uses 1 for both values, so a new reminder replaces the previous notification and,
        // through FLAG_UPDATE_CURRENT, reuses the same PendingIntent with refreshed extras.
        if (offerId == null) {
            notificationId = requestCode = 1;
        }

        log.d("notificationId: " + notificationId);
        // The id travels in the intent next to any offerId, so whatever handles the launch
        // receives both.
        intent.putExtra("notificationId", notificationId);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                                                this,
                                                requestCode,
                                                intent,
                                                PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification.Builder builder;
        // From Android O a notification must name a channel; older versions take the channel-less
        // constructor below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelId = "reminders";
            String channelName = "Reminders";

            if (offerId != null) {
                channelId = "offers";
                channelName = "Special Offers";
            }

            log.d("channelId: " + channelId);
            log.d("channelName: " + channelName);

            // Looking the channel up first means it is created only once; later messages reuse it
            // with its existing name and importance.
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            if (channel == null) {
                log.d("creating channel");

                channel = new NotificationChannel(
                                    channelId,
                                    channelName,
                                    NotificationManager.IMPORTANCE_DEFAULT);

                notificationManager.createNotificationChannel(channel);
            }

            builder = new Notification.Builder(this, channelId);
        }
        else {
            builder = new Notification.Builder(this);
        }

        // Auto-cancel removes the notification when tapped, and BigTextStyle lets a long body
        // expand beyond one line.
        builder
            .setContentIntent(pendingIntent)
            .setContentTitle(title)
            .setContentText(body)
            .setWhen(System.currentTimeMillis())
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(icon)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setSound(sound)
            .setAutoCancel(true);

        // Posting with an id that is already shown updates that notification in place.
        notificationManager.notify(notificationId, builder.build());

        FirebaseManager.trackEvent("notification_data_received");
    }
}
