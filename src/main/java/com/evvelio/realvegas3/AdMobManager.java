/*
 * Bridges one interstitial ad from the Google Mobile Ads SDK to the game's JavaScript through
 * Cocos2d-x. init must run first: it replaces the static instance, sets up the ad and its listener
 * on the UI thread, starts a load, and arranges one answer to the Native.callback id it was given.
 * Load, open, close and click events are forwarded as AdManager calls on the GL thread, and a
 * closed ad triggers the next load. isAvailable tracks whether a loaded ad is ready, and
 * initCallbackId is zeroed once the callback fires so it fires at most once.
 */
package com.evvelio.realvegas3;

import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class AdMobManager {

    private static Log log = new Log("AdMobManager");

    /**
     * Set only by init; checkInterstitial and showInterstitial throw NullPointerException if
     * called before it.
     */
    private static AdMobManager instance;

    private InterstitialAd interstitial;

    /**
     * Id of the pending JS init callback; zero means none is pending or it has been answered. It
     * is cleared only inside GL-thread runnables.
     */
    private int initCallbackId = 0;
    /**
     * True from a successful load until the ad opens.
     */
    private boolean isAvailable = false;

    public static void init(final String appId, final String adUnitIdDefault, final boolean waitForInterstitial, final int callbackId) {
        // Each call replaces the static instance with a new manager and a new ad object.
        instance = new AdMobManager();
        instance.init2(appId, adUnitIdDefault, waitForInterstitial, callbackId);
    }

    public static boolean checkInterstitial() {
        return instance.checkInterstitial2();
    }

    public static void showInterstitial() {
        instance.showInterstitial2();
    }

    private void init2(final String appId, final String adUnitIdDefault, final boolean waitForInterstitial, final int callbackId) {
        log.method();
        log.d("appId: " + appId);
        log.d("adUnitIdDefault: " + adUnitIdDefault);
        log.d("waitForInterstitial: " + waitForInterstitial);
        log.d("callbackId: " + callbackId);

        // Kept on the field so the load listeners, not only the fallback below, can answer it.
        initCallbackId = callbackId;

        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MobileAds.initialize(AppActivity.instance, appId);

                interstitial = new InterstitialAd(AppActivity.instance);
                interstitial.setAdUnitId(adUnitIdDefault);
                interstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        AdMobManager.this.onAdLoaded();
                    }
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        AdMobManager.this.onAdFailedToLoad(errorCode);
                    }
                    @Override
                    public void onAdOpened() {
                        AdMobManager.this.onAdOpened();
                    }
                    @Override
                    public void onAdClosed() {
                        AdMobManager.this.onAdClosed();
                    }
                    @Override
                    public void onAdLeftApplication() {
                        AdMobManager.this.onAdLeftApplication();
                    }
                });

                // "true" reports readiness at once; when waiting for the preload, the result stays
                // "false" until a load event answers.
                String resultString = "true";
                int forceWait = 0;
                log.d("loading interstitial");
                // The load starts before the wait choice, so a listener may answer the callback at
                // any point after this.
                interstitial.loadAd(new AdRequest.Builder().build());
                if (waitForInterstitial) {
                    resultString = "false";
                    forceWait = 10;
                }

                // This is the fallback for the init callback. Without waiting it fires at once
                // with true. When waiting it fires false after 10 s, unless onAdLoaded or
                // onAdFailedToLoad already answered and zeroed the id.
                if (initCallbackId > 0) {
                    final String finalResultString = resultString;
                    // The Handler binds to the UI thread's looper since this runs there; the delay
                    // is 0 ms or 10 000 ms.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // Hops to the GL thread so the check and reset of initCallbackId
                            // happen on the same thread as in onAdLoaded and onAdFailedToLoad.
                            AppActivity.instance.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (initCallbackId > 0) {
                                        log.d("forcing init callback after delay");
                                        // finalResultString is the bare JS literal true or false;
                                        // for example id 7 while waiting gives Native.callback(7,
                                        // false).
                                        Cocos2dxJavascriptJavaBridge.evalString("Native.callback(" + initCallbackId + ", " + finalResultString + ")");
                                        initCallbackId = 0;
                                    }
                                }
                            });
                        }
                    }, forceWait * 1000);
                }
            }
        });
    }

    private boolean checkInterstitial2() {
        log.method();
        // Reflects only listener events, not the SDK's own isLoaded state.
        return isAvailable;
    }

    private void showInterstitial2() {
        log.method();
        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread, where the ad object was created.
                if (interstitial.isLoaded()) {
                    interstitial.show();
                } else {
                    // With no loaded ad, an appeared-then-dismissed pair is reported right away,
                    // so the JS side sees the same event order as for a shown ad.
                    AppActivity.instance.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxJavascriptJavaBridge.evalString("AdManager.onInterstitialAppeared('admob')");
                            Cocos2dxJavascriptJavaBridge.evalString("AdManager.onInterstitialDismissed('admob')");
                        }
                    });
                }
            }
        });
    }

    private void onAdLoaded() {
        log.method();
        // Set before the GL-thread work is posted, so checkInterstitial sees it at once.
        isAvailable = true;
        AppActivity.instance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("AdManager.onInterstitialLoaded('admob')");
                if (initCallbackId > 0) {
                    // Answers init with true when this load beats the fallback runnable;
                    // afterwards the zeroed id keeps the fallback silent.
                    Cocos2dxJavascriptJavaBridge.evalString("Native.callback(" + initCallbackId + ", true)");
                    initCallbackId = 0;
                }
            }
        });
    }

    private void onAdFailedToLoad(int errorCode) {
        log.method();
        log.e("errorCode: " + errorCode);
        String error = "";
        // The SDK codes become text for the log only; an unknown code leaves an empty string, and
        // the JS side receives no code.
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                error = "internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                error = "invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                error = "network error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                error = "no fill";
                break;
        }
        log.e("error: " + error);
        AppActivity.instance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("AdManager.onInterstitialLoadingError('admob')");
                if (initCallbackId > 0) {
                    // A failed first load answers init with false; no retry is scheduled here.
                    Cocos2dxJavascriptJavaBridge.evalString("Native.callback(" + initCallbackId + ", false)");
                    initCallbackId = 0;
                }
            }
        });
    }

    private void onAdOpened() {
        log.method();
        // Cleared when the ad opens, so checkInterstitial reports false until the next load
        // completes.
        isAvailable = false;
        AppActivity.instance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("AdManager.onInterstitialAppeared('admob')");
            }
        });
    }

    private void onAdClosed() {
        log.method();
        log.d("loading next interstitial");
        // Preloads the next ad at once; its onAdLoaded sets isAvailable again.
        interstitial.loadAd(new AdRequest.Builder().build());
        AppActivity.instance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("AdManager.onInterstitialDismissed('admob')");
            }
        });
    }

    private void onAdLeftApplication() {
        log.method();
        AppActivity.instance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // Raised when the user leaves the app from the ad, and reported to JS as a click.
                Cocos2dxJavascriptJavaBridge.evalString("AdManager.onInterstitialClicked('admob')");
            }
        });
    }
}
