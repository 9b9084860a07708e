/*
 * Runs the shared AdsTest cases for this package and adds an AppLovin case checking the script
 * calls made when an interstitial loads, shows and closes.
 */
package com.evvelio.realvegas2;

import static org.junit.Assert.assertEquals;

import com.evvelio.testing.AdsTest;
import com.evvelio.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Runner.class)
public class AdsTests extends AdsTest {
    public AdsTests() {
        super("com.evvelio.realvegas2");
    }

    @Test
    public void appLovinLoadsShowsAndLoadsTheNextAd() {
        launch();
        AppLovinManager.init(false, 4);
        Host.idle();
        // The callback's first argument matches the second argument passed to init, 4 here.
        assertScripts("AdManager.onInterstitialLoaded('applovin')", "Native.callback(4, true)");
        assertEquals(true, AppLovinManager.checkInterstitial());

        AppLovinManager.init(true, 5);
        Host.idle();
        waitTenSeconds();
        // This time the callback carries 5, the id given to the second init.
        assertScripts("AdManager.onInterstitialLoaded('applovin')", "Native.callback(5, true)");
        assertEquals(true, AppLovinManager.checkInterstitial());
        AppLovinManager.showInterstitial();
        Host.idle();
        // A load follows the dismissal, so another ad is ready afterwards.
        assertScripts("AdManager.onInterstitialAppeared('applovin')", "AdManager.onInterstitialDismissed('applovin')",
                "AdManager.onInterstitialLoaded('applovin')");
    }
}
