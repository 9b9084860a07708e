/*
 * Exercises the app's FirebaseManager and two of its services against the in-memory Firebase
 * classes: database reads, writes and listeners, guest and device ids, analytics and push
 * notifications. Database values reach the game as a JSON string inside a single-quoted
 * Native.callback literal. load() strips that wrapper, so most assertions compare raw JSON. Keys
 * are prefixed with the package because apps share one database. Services are built through
 * Robolectric and their callbacks invoked reflectively, which is how token refreshes and incoming
 * messages are simulated.
 */
package com.evvelio.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Database, guest id, push token, analytics and push messages. */
public abstract class FirebaseTest extends GameTest {

    /** A string that JSON and the script's literal both have to escape. */
    private static final String TEXT = "say \"hi\" \\ 'bye'\n";

    /**
     * pkg names the app whose classes and database keys these tests use.
     */
    protected FirebaseTest(String pkg) {
        super(pkg);
    }

    /** Each app keeps its keys under its own package in the one in-memory database. */
    private String key(String name) {
        // For example, with package com.evvelio.realvegas3, key("value") is
        // com.evvelio.realvegas3/value.
        return pkg + "/" + name;
    }

    private String load(String name) {
        // Clears before so the answer is scripts().get(0), and after so the load's callback never
        // turns up in a later assertScripts.
        scripts().clear();
        call("FirebaseManager", "loadValue", key(name), 99);
        Host.idle();
        String script = scripts().get(0);
        scripts().clear();
        // Cuts the fixed prefix and the two trailing characters "')": Native.callback(99, '5')
        // gives 5. Escapes inside the literal are left as they are.
        return script.substring("Native.callback(99, '".length(), script.length() - 2);
    }

    @Test
    public void setValuesAreLoadedBackAsJson() {
        launch();
        // Each row is type, text sent and JSON expected back: strings come back quoted, and
        // undefined reads back as the empty JSON string.
        String[][] cases = {
                {"int", "5", "5"}, {"double", "2.5", "2.5"}, {"boolean", "true", "true"},
                {"string", "hi", "\"hi\""}, {"object", "{\"a\":\"b\"}", "{\"a\":\"b\"}"}, {"undefined", "", "\"\""}};
        for (String[] c : cases) {
            // Arguments are key, text, type and callback id; Native.callback(1) with no argument
            // means the write finished.
            call("FirebaseManager", "setValue", key("value"), c[1], c[0], 1);
            Host.idle();
            assertScripts("Native.callback(1)");
            assertEquals(c[0], c[2], load("value"));
        }
        // An unsupported type such as long gets no callback, and the key still reads as the empty
        // JSON string, the same as a key never written.
        call("FirebaseManager", "setValue", key("value"), "5", "long", 2);
        Host.idle();
        assertScripts();
        assertEquals("\"\"", load("value"));
        assertEquals("\"\"", load("missing"));

        // This overload has no callback id; invoke() picks it by its three arguments. Reading it
        // back and parsing in JavaScript shows TEXT survives JSON and the literal's escaping.
        call("FirebaseManager", "setValue", key("value"), TEXT, "string");
        Host.idle();
        assertEquals(TEXT, parsedArgument("Native.callback(99, '" + load("value") + "')"));
    }

    @Test
    public void serverTimestampIsTheWriteTime() {
        launch();
        // The database stamps the time on write, so it must fall between the times taken before
        // the call and after the read.
        long before = System.currentTimeMillis();
        call("FirebaseManager", "setServerTimestampValue", key("time"), 3);
        Host.idle();
        assertScripts("Native.callback(3)");
        long time = Long.parseLong(load("time"));
        assertTrue(time >= before && time <= System.currentTimeMillis());
    }

    @Test
    public void valueListenerSendsEachChangeUntilStopped() {
        launch();
        // The listener answers once at start with the current value, empty here, then once for
        // each change.
        call("FirebaseManager", "startValueListener", key("watched"), 4);
        Host.idle();
        call("FirebaseManager", "setValue", key("watched"), "1", "int");
        Host.idle();
        call("FirebaseManager", "setValue", key("watched"), TEXT, "string");
        Host.idle();
        // After stopping, the write of 2 sends nothing, so there are exactly three scripts; the
        // third, carrying TEXT, is removed and parsed before the first two are compared.
        call("FirebaseManager", "stopValueListener", key("watched"));
        call("FirebaseManager", "setValue", key("watched"), "2", "int");
        Host.idle();
        assertEquals(TEXT, parsedArgument(scripts().remove(2)));
        assertScripts("Native.callback(4, '\"\"')", "Native.callback(4, '1')");
    }

    @Test
    public void disconnectStoresTheTimeOnlyWhileListening() {
        launch();
        // Each listener arranges for the time to be written at its key when the connection drops;
        // stopping cancels that, so only left gets a value once goOffline runs.
        call("FirebaseManager", "startOnDisconnectListener", key("left"));
        call("FirebaseManager", "startOnDisconnectListener", key("cancelled"));
        call("FirebaseManager", "stopOnDisconnectListener", key("cancelled"));
        long before = System.currentTimeMillis();
        FirebaseDatabase.getInstance().goOffline();
        assertTrue(Long.parseLong(load("left")) >= before);
        assertEquals("\"\"", load("cancelled"));
    }

    @Test
    public void guestIdIsMadeOnceOrMovedFromTheActivity() {
        launch();
        String id = (String) call("FirebaseManager", "getGuestUserId");
        // The id is thirteen digits followed by three whose first is 1 to 9, e.g.
        // 1234567890123456.
        assertTrue(id, id.matches("\\d{13}[1-9]\\d\\d"));
        // A second call returns the same id, so it is kept rather than made again.
        assertEquals(id, call("FirebaseManager", "getGuestUserId"));

        // With the default preferences emptied, an id in the activity's own preferences is adopted
        // and copied into the default preferences.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("guestUserId", "old1").commit();
        assertEquals("old1", call("FirebaseManager", "getGuestUserId"));
        assertEquals("old1", PreferenceManager.getDefaultSharedPreferences(activity).getString("guestUserId", null));
    }

    @Test
    public void deviceTokenAndItsRefresh() {
        // FirebaseInstanceId is one shared instance; with no token and none being issued, the
        // first getDeviceToken returns the empty string, and the token exists once the looper has
        // run.
        setField(FirebaseInstanceId.class, FirebaseInstanceId.getInstance(), "token", null);
        setField(FirebaseInstanceId.class, FirebaseInstanceId.getInstance(), "issuing", false);
        launch();
        assertEquals("", call("FirebaseManager", "getDeviceToken"));
        Host.idle();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, call("FirebaseManager", "getDeviceToken"));

        FirebaseMessaging.getInstance().topics.clear();
        // A refresh tells the game only through a script guarded on window.FirebaseManager, and
        // subscribes to the main topic.
        Service refresh = service("FirebaseInstanceIdService2");
        invoke(refresh.getClass(), refresh, "onTokenRefresh");
        assertScripts("if (window.FirebaseManager) FirebaseManager.onDeviceTokenUpdated()");
        assertTrue(FirebaseMessaging.getInstance().topics.contains("main"));

        // The push service alone started the app's process: no activity, no game to tell.
        FirebaseMessaging.getInstance().topics.clear();
        // With AppActivity.instance null the refresh still subscribes but sends no script; the
        // finally restores the instance for the rest of the test and closeActivities.
        setField(type("AppActivity"), null, "instance", null);
        try {
            invoke(refresh.getClass(), refresh, "onTokenRefresh");
        } finally {
            setField(type("AppActivity"), null, "instance", activity);
        }
        assertScripts();
        assertTrue(FirebaseMessaging.getInstance().topics.contains("main"));
    }

    private Service service(String name) {
        @SuppressWarnings("unchecked")
        Class<? extends Service> type = (Class<? extends Service>) type(name);
        // Runs the service's create step so it has its context before methods are invoked on it.
        return Robolectric.buildService(type).create().get();
    }

    @Test
    public void analyticsEventsCarryTheirParameters() {
        launch();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        analytics.eventNames.clear();
        analytics.eventParams.clear();
        call("FirebaseManager", "trackEvent", "spin");
        call("FirebaseManager", "trackLevelUp", 3);
        call("FirebaseManager", "trackInterstitialAppeared", "admob", "lobby");
        call("FirebaseManager", "trackInterstitialClicked", "applovin", "slot");
        // The third purchase argument is JSON whose keys are copied into the event's bundle; with
        // {} only productId and value remain, as the sorted key set shows.
        call("FirebaseManager", "trackPurchase", "coins1", 5, "{\"sceneName\":\"lobby\",\"popupName\":\"shop\"}");
        call("FirebaseManager", "trackPurchase", "coins2", 9, "{}");

        assertEquals(Arrays.asList("spin", "level_up", "interstitial_appeared", "interstitial_clicked",
                "in_app_purchase2", "in_app_purchase2"), analytics.eventNames);
        List<Bundle> params = analytics.eventParams;
        assertNull(params.get(0));
        assertEquals(3, params.get(1).getInt("level"));
        assertEquals("admob lobby", params.get(2).getString("provider") + " " + params.get(2).getString("placement"));
        assertEquals("applovin slot", params.get(3).getString("provider") + " " + params.get(3).getString("placement"));
        assertEquals("coins1 5 lobby shop", params.get(4).getString("productId") + " " + params.get(4).getInt("value")
                + " " + params.get(4).getString("sceneName") + " " + params.get(4).getString("popupName"));
        assertEquals("[productId, value]", new java.util.TreeSet<>(params.get(5).keySet()).toString());
        assertEquals(9, params.get(5).getInt("value"));
    }

    /**
     * Builds the message data from alternating key, value pairs and hands it to the messaging
     * service; an odd count throws at i + 1.
     */
    private void receive(String... data) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < data.length; i += 2) {
            map.put(data[i], data[i + 1]);
        }
        Service service = service("FirebaseMessagingService2");
        invoke(service.getClass(), service, "onMessageReceived", new RemoteMessage(map));
    }

    @Test
    public void offerMessageIsPostedAndItsTapOpensTheOffer() {
        launch();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A message with an offerId posts on the offers channel, and its tap intent carries the
        // offer and that notification's id, which is not 1.
        receive("title", "Offer", "message", "Half price", "offerId", "77");
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("offers", notification.getChannelId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("77", tap.getStringExtra("offerId"));
        int id = tap.getIntExtra("notificationId", 0);
        assertNotEquals(1, id);
        assertEquals(notification, shadowOf(nm).getNotification(id));

        // Launching with the tap intent, as tapping would, sets the offer id and cancels that
        // notification.
        launch(tap);
        assertEquals("77", call("Utils", "getOfferId"));
        assertNull(shadowOf(nm).getNotification(id));
    }

    @Test
    public void reminderUsesIdOneAndIncompleteMessagesPostNothing() {
        launch();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        receive("title", "Spin", "message", "Your bonus is ready");
        // Without offerId the notification goes on the reminders channel under id 1; messages
        // missing title or message post nothing, so one notification remains.
        assertEquals("reminders", shadowOf(nm).getNotification(1).getChannelId());
        receive("title", "Spin");
        receive("message", "Your bonus is ready");
        assertEquals(1, shadowOf(nm).size());
    }
}
