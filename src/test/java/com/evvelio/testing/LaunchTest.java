/*
 * Checks AppActivity and the app's Utils class from launch to destroy: window and GL view,
 * lifecycle forwarding to the game and to Chartboost, and offer ids from deep links and
 * notification taps. It also covers device queries, old progress read from a plist file, and
 * opening URLs. The constructor takes the app's version string and the progress key names, of
 * which tests use the first two, so one body of tests fits each app. Tests set AppActivity's
 * static fields reflectively to choose a state before launch, and put back the ones later tests
 * rely on.
 */
package com.evvelio.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.chartboost.sdk.Chartboost;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Launch, lifecycle, offers, device queries, old progress, openUrl. */
public abstract class LaunchTest extends GameTest {

    private final String version;
    private final String[] progressKeys;

    protected LaunchTest(String pkg, String version, String... progressKeys) {
        super(pkg);
        this.version = version;
        this.progressKeys = progressKeys;
    }

    @Test
    public void launchShowsTheGlViewAndKeepsTheScreenOn() {
        launch();
        // instance is a static that holds the running activity.
        assertEquals(activity, field(type("AppActivity"), null, "instance"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertEquals("resumed", Chartboost.state);
        assertEquals(activity, Chartboost.activity);
    }

    @Test
    public void lifecycleReachesTheGameOnlyAfterItIsInitialized() {
        // Before the game is initialized, a full pause, stop, start and resume cycle sends no
        // script.
        setField(type("AppActivity"), null, "gameManagerInitialized", false);
        launch();
        controller.pause().stop().start().resume();
        assertScripts();
        controller.pause().stop().destroy();

        setField(type("AppActivity"), null, "gameManagerInitialized", true);
        launch();
        // Once initialized, launch itself sends nothing, then pause sends onAppPaused, resume
        // onAppResumed, stop onAppBackgrounded and start onAppForegrounded.
        assertScripts();
        controller.pause();
        assertScripts("GameManager.onAppPaused()");
        assertEquals("paused", Chartboost.state);
        controller.resume();
        assertScripts("GameManager.onAppResumed()");
        controller.pause().stop();
        assertScripts("GameManager.onAppPaused()", "GameManager.onAppBackgrounded()");
        assertEquals("stopped", Chartboost.state);
        controller.start();
        assertScripts("GameManager.onAppForegrounded()");
        assertEquals("started", Chartboost.state);

        // Back is passed to Chartboost and the activity does not finish.
        activity.onBackPressed();
        assertEquals("back pressed", Chartboost.state);
        assertFalse(activity.isFinishing());
        controller.pause().stop().destroy();
        assertEquals("destroyed", Chartboost.state);
        // Puts the static flag back to false so other tests launch with the game uninitialized.
        setField(type("AppActivity"), null, "gameManagerInitialized", false);
    }

    private Object offerId() {
        return call("Utils", "getOfferId");
    }

    @Test
    public void deepLinkGivesTheOfferId() {
        // The o query parameter of a realvegas link becomes the offer id.
        launch(launcherIntent().setData(Uri.parse("realvegas://open?o=42")));
        assertEquals("42", offerId());
    }

    @Test
    public void linksWithoutAnOfferLeaveItAsItWas() {
        // A link without one leaves the id empty; later intents change it only when they carry o,
        // so the last two leave 7 in place.
        launch(launcherIntent().setData(Uri.parse("mailto:someone@example.com")));
        assertEquals("", offerId());
        controller.newIntent(new Intent().setData(Uri.parse("realvegas://open?o=7")));
        controller.newIntent(new Intent().setData(Uri.parse("realvegas://open?x=1")));
        controller.newIntent(new Intent().setData(Uri.parse("mailto:someone@example.com")));
        assertEquals("7", offerId());
    }

    @Test
    public void notificationExtrasWinAndCancelTheirNotification() {
        NotificationManager nm = notifications();
        // Launching from a notification clears id 1 as well as the one named by notificationId; 66
        // stays until a later intent names it.
        post(nm, 1);
        post(nm, 55);
        post(nm, 66);
        // The offerId extra wins over o=42 in the link.
        launch(launcherIntent().setData(Uri.parse("realvegas://open?o=42"))
                .putExtra("offerId", "9").putExtra("notificationId", 55));
        assertEquals("9", offerId());
        assertNull(shadowOf(nm).getNotification(55));
        assertNull(shadowOf(nm).getNotification(1));
        assertNotNull(shadowOf(nm).getNotification(66));

        // The re-posted id 1 is cleared again by a new intent that carries notification extras.
        post(nm, 1);
        controller.newIntent(new Intent().putExtra("offerId", "10").putExtra("notificationId", 66));
        assertEquals("10", offerId());
        assertNull(shadowOf(nm).getNotification(66));
        assertNull(shadowOf(nm).getNotification(1));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void post(NotificationManager nm, int id) {
        nm.notify(id, new Notification.Builder(RuntimeEnvironment.getApplication(), "offers")
                .setSmallIcon(android.R.drawable.star_on).build());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void gdprIsOnInAListedCountry() {
        launch();
        assertEquals(true, call("Utils", "getGDPREnabled"));
    }

    @Test
    public void deviceQueries() throws Exception {
        // Before launch, a null advertisingId reads as the empty string. The value arrives outside
        // the main looper, so the loop below polls up to 100 times 50 ms, five seconds in all.
        setField(type("AppActivity"), null, "advertisingId", null);
        assertEquals("", call("AppActivity", "getAdvertisingId"));
        launch();
        assertEquals(false, call("Utils", "getGDPREnabled"));
        long now = System.currentTimeMillis();
        // getTimestamp returns milliseconds as a string, which must be within a second of now.
        long timestamp = Long.parseLong((String) call("Utils", "getTimestamp"));
        assertTrue(Math.abs(timestamp - now) < 1000);
        assertEquals("google", call("Utils", "getBuildFlavor"));
        assertEquals(version, call("Utils", "getVersion"));
        assertEquals(false, call("Utils", "getIsDebug"));

        assertEquals(true, call("Utils", "getIsConnected"));
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes getIsConnected false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(false, call("Utils", "getIsConnected"));

        String id = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
        for (int i = 0; i < 100 && "".equals(call("AppActivity", "getAdvertisingId")); i++) {
            Thread.sleep(50);
        }
        assertEquals(id, call("AppActivity", "getAdvertisingId"));
    }

    private String progress(String slots) throws IOException {
        // Writes .Defaults.plist in the app's files dir with the given dict body, then reads it
        // back through getOldLocalProgress.
        try (FileWriter writer = new FileWriter(new File(activity.getFilesDir(), ".Defaults.plist"))) {
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>"
                    + slots + "</dict></plist>");
        }
        return (String) call("Utils", "getOldLocalProgress");
    }

    @Test
    public void oldProgressHasTheKeysPresent() throws IOException {
        launch();
        // welcomeBonusAwarded must be YES but is left out of the JSON, while integers and the real
        // keep their types.
        String slots = "<key>slots</key><dict><key>welcomeBonusAwarded</key><string>YES</string>"
                + "<key>" + progressKeys[0] + "</key><integer>1000</integer>"
                + "<key>" + progressKeys[1] + "</key><integer>3</integer>"
                + "<key>firstLaunchTimestamp</key><real>1500000000.5</real>"
                + "<key>xp</key><integer>50</integer></dict>";
        String expected = "{\"" + progressKeys[0] + "\":1000,\"" + progressKeys[1] + "\":3,"
                + "\"firstLaunchTimestamp\":1500000000.5,\"xp\":50}";
        // Comparing parsed trees makes key order and spacing irrelevant.
        assertEquals(JsonParser.parseString(expected), JsonParser.parseString(progress(slots)));
    }

    @Test
    public void oldProgressIsEmptyOnEachFailure() throws IOException {
        launch();
        // Empty when the file is missing, when there is no slots dict, when the bonus is not YES,
        // or when a progress key holds a string instead of an integer.
        assertEquals("", call("Utils", "getOldLocalProgress"));
        assertEquals("", progress("<key>other</key><string>x</string>"));
        assertEquals("", progress("<key>slots</key><dict><key>welcomeBonusAwarded</key><string>NO</string></dict>"));
        assertEquals("", progress("<key>slots</key><dict><key>welcomeBonusAwarded</key><string>YES</string>"
                + "<key>" + progressKeys[0] + "</key><string>1000</string></dict>"));
    }

    @Test
    public void openUrlStartsAViewIntent() {
        launch();
        // openUrl starts an ACTION_VIEW activity on the parsed URL.
        call("Utils", "openUrl", "https://example.com/page");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/page"), started.getData());
    }
}
