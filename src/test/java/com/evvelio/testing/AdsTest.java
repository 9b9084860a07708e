/*
 * Drives the app's AdMob and AppsFlyer classes by name through call() from GameTest and checks
 * what they send back to the game. Each ad test launches the activity, calls a static method, then
 * runs the main looper with Host.idle() so posted callbacks fire. It then compares the script list
 * in order with assertScripts, which also empties it for the next check. waitTenSeconds moves the
 * looper's clock forward so callbacks scheduled with a delay have run before the scripts are
 * checked. The AppsFlyer test reads the fields the library object records instead of scripts.
 */
package com.evvelio.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The AdMob interstitial and AppsFlyer. */
public abstract class AdsTest extends GameTest {

    /**
     * pkg is the app's Java package, under which GameTest resolves names such as AdMobManager.
     */
    protected AdsTest(String pkg) {
        super(pkg);
    }

    /**
     * Runs every task posted for the next ten seconds of looper time, not only those already due
     * as Host.idle() does.
     */
    protected static void waitTenSeconds() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void adMobInitWithoutWaitingStillLoadsAnAd() {
        launch();
        // The last argument is the callback id the game gets back: Native.callback(5, true)
        // answers this init once the ad has loaded.
        call("AdMobManager", "init", "app", "unit", false, 5);
        Host.idle();
        assertScripts("AdManager.onInterstitialLoaded('admob')", "Native.callback(5, true)");
        assertEquals(true, call("AdMobManager", "checkInterstitial"));
    }

    @Test
    public void adMobLoadsShowsAndLoadsTheNextAd() {
        launch();
        call("AdMobManager", "init", "app", "unit", true, 6);
        Host.idle();
        assertScripts("AdManager.onInterstitialLoaded('admob')", "Native.callback(6, true)");
        assertEquals(true, call("AdMobManager", "checkInterstitial"));
        // Ten more seconds produce no script, so a loaded ad is not loaded or reported again on
        // its own.
        waitTenSeconds();
        assertScripts();

        // Appeared and dismissed both arrive within one idle, and the dismissal starts a new load,
        // hence the third script and checkInterstitial being true again.
        call("AdMobManager", "showInterstitial");
        Host.idle();
        assertScripts("AdManager.onInterstitialAppeared('admob')", "AdManager.onInterstitialDismissed('admob')",
                "AdManager.onInterstitialLoaded('admob')");
        assertEquals(true, call("AdMobManager", "checkInterstitial"));
    }

    @Test
    public void adMobLoadErrorAnswersFalseOnceAndShowStillEnds() {
        launch();
        // An empty unit id makes the load fail; the scripts are checked after the ten-second wait,
        // and the callback answers false exactly once.
        call("AdMobManager", "init", "app", "", true, 7);
        Host.idle();
        waitTenSeconds();
        assertScripts("AdManager.onInterstitialLoadingError('admob')", "Native.callback(7, false)");
        assertEquals(false, call("AdMobManager", "checkInterstitial"));

        // With no ad loaded, showing still sends appeared and dismissed, so the game still sees
        // the show end; no load script follows this time.
        call("AdMobManager", "showInterstitial");
        Host.idle();
        assertScripts("AdManager.onInterstitialAppeared('admob')", "AdManager.onInterstitialDismissed('admob')");
    }

    @Test
    public void appsFlyerTracksWhatTheGameSends() {
        AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
        // AppsFlyerLib is one shared instance, so the currency is cleared before launch to show
        // that launch sets USD itself.
        appsFlyer.setCurrencyCode(null);
        launch();
        assertEquals("YOUR_APPSFLYER_DEV_KEY", appsFlyer.devKey);
        assertNotNull(appsFlyer.conversionListener);
        assertEquals("USD", appsFlyer.currencyCode);
        assertTrue(appsFlyer.tracking);
        // Clearing both lists makes indexes 0 to 4 below line up with the five calls that follow.
        appsFlyer.eventNames.clear();
        appsFlyer.eventValues.clear();

        call("AppsFlyerManager", "trackEvent", "tutorial_done");
        // A level-up is logged as LEVEL_ACHIEVED with the level and PARAM_1 false, as the map at
        // index 1 shows.
        call("AppsFlyerManager", "trackLevelUp", 7);
        call("AppsFlyerManager", "trackInterstitialAppeared", "admob");
        call("AppsFlyerManager", "trackInterstitialClicked", "applovin");
        call("AppsFlyerManager", "trackPurchase", "coins1", 5);

        assertEquals(java.util.Arrays.asList("tutorial_done", AFInAppEventType.LEVEL_ACHIEVED,
                "interstitial_appeared", "interstitial_clicked", AFInAppEventType.PURCHASE), appsFlyer.eventNames);
        // A plain named event carries no value map, so its entry is null.
        assertEquals(null, appsFlyer.eventValues.get(0));
        assertEquals(values(AFInAppEventParameterName.LEVEL, 7, AFInAppEventParameterName.PARAM_1, false),
                appsFlyer.eventValues.get(1));
        assertEquals(values(AFInAppEventParameterName.PARAM_2, "admob"), appsFlyer.eventValues.get(2));
        assertEquals(values(AFInAppEventParameterName.PARAM_2, "applovin"), appsFlyer.eventValues.get(3));
        assertEquals(values(AFInAppEventParameterName.CONTENT_ID, "coins1", AFInAppEventParameterName.REVENUE, 5),
                appsFlyer.eventValues.get(4));
    }

    /**
     * Builds the expected event map from alternating key, value pairs; an odd-length array throws
     * at i + 1. For example values(LEVEL, 7, PARAM_1, false) gives {LEVEL=7, PARAM_1=false}.
     */
    private static Map<String, Object> values(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
