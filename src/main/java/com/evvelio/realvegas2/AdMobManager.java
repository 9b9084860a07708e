/*
 * Connects AdMob interstitials to the Cocos2d-x JavaScript layer. The static entry points delegate
 * to one instance that init creates, so init must run before checkInterstitial or
 * showInterstitial. SDK setup and ad calls run on the Android UI thread, and every JavaScript call
 * is posted with runOnGLThread. Listener callbacks report loading, errors, opening, closing and
 * clicks to AdManager. The pending Native.callback from init is resolved once, by the first load
 * result or by a timed fallback, after which initCallbackId is reset to zero.
 */
package com.evvelio.realvegas2;

import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class AdMobManager {

	private static Log log = new Log("AdMobManager");

	/**
	 * Replaced on each init call; the static methods dereference it, so calling them before init
	 * throws a NullPointerException.
	 */
	private static AdMobManager instance;

	private InterstitialAd interstitial;
	/**
	 * JavaScript callback id waiting for the init result; zero means nothing is pending, and each
	 * path that fires it resets it to zero, so it fires at most once.
	 */
	private int initCallbackId = 0;
	/**
	 * Set when an ad finishes loading and cleared when it opens; checkInterstitial reports this
	 * value.
	 */
	private boolean isAvailable = false;

	public static void init(final String appId, final String adUnitIdDefault, final boolean waitForInterstitial, int initCallbackId) {
		instance = new AdMobManager();
		instance.init2(appId, adUnitIdDefault, waitForInterstitial, initCallbackId);
	}

	public static boolean checkInterstitial() {
		return instance.checkInterstitial2();
	}

	public static void showInterstitial() {
		instance.showInterstitial2();
	}

	private void init2(final String appId, final String adUnitIdDefault, final boolean waitForInterstitial, int callbackId) {
		log.method();

		log.d("appId: " + appId);
		log.d("adUnitIdDefault: " + adUnitIdDefault);
		log.d("waitForInterstitial: " + waitForInterstitial);
		log.d("callbackId: " + callbackId);

		// Stored before posting to the UI thread so the listener and the delayed fallback both see
		// the pending id.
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

				// With waitForInterstitial false, the fallback fires after 0 ms with true, so
				// JavaScript goes on without waiting for the load. With it true, the fallback
				// waits 10 s and reports false, unless a load result has answered first.
				int delay = 0;
				String result = "true";

				log.d("loading interstitial");
				interstitial.loadAd(new AdRequest.Builder().build());

				if (waitForInterstitial) {
					delay = 10;
					result = "false";
				}

				if (initCallbackId > 0) {
					final String resultString = result;
					// A Handler created here, on the UI thread, posts to the main looper; delay is
					// in seconds, hence the multiplication by 1000.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							AppActivity.instance.runOnGLThread(new Runnable() {
								@Override
								public void run() {
									// Checked again because onAdLoaded or onAdFailedToLoad may
									// have answered and cleared the id during the delay.
									if (initCallbackId > 0) {
										log.d("forcing init callback after delay");
										Cocos2dxJavascriptJavaBridge.evalString("Native.callback(" + initCallbackId + ", " + resultString + ")");
										initCallbackId = 0;
									}
								}
							});
						}
					}, delay * 1000);
				}
			}
		});
	}

	private boolean checkInterstitial2() {
		log.method();
		return isAvailable;
	}

	private void showInterstitial2() {
		log.method();

		AppActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// When no ad is loaded, JavaScript gets appeared and then dismissed right away, so
				// a flow that waits for dismissal still moves on.
				if (interstitial.isLoaded()) {
					interstitial.show();
				} else {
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

		isAvailable = true;

		AppActivity.instance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString("AdManager.onInterstitialLoaded('admob')");

				if (initCallbackId > 0) {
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

		// Codes not listed here leave the message empty; the text is only logged and is not sent
		// to JavaScript.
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
					Cocos2dxJavascriptJavaBridge.evalString("Native.callback(" + initCallbackId + ", false)");
					initCallbackId = 0;
				}
			}
		});
	}

	private void onAdOpened() {
		log.method();

		// Cleared on open, so checkInterstitial returns false until the reload started in
		// onAdClosed completes.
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
		// The next ad is requested as soon as this one closes; onAdLoaded then sets isAvailable
		// again.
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
				Cocos2dxJavascriptJavaBridge.evalString("AdManager.onInterstitialClicked('admob')");
			}
		});
	}

}
