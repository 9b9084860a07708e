/*
 * Connects AppLovin interstitials to the Cocos2d-x JavaScript layer, following the same
 * init-callback pattern as the AdMob manager. init creates the single instance, initializes the
 * SDK on the UI thread and requests an ad. A received ad is kept in interstitial, and isAvailable
 * is set. Each show builds a new dialog whose listeners report appeared, dismissed and clicked
 * events on the GL thread, and hiding the ad requests the next one. When no ad is available, show
 * only logs and returns, and JavaScript gets no event.
 */
package com.evvelio.realvegas2;

import android.os.Handler;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class AppLovinManager {

	private static Log log = new Log("AppLovinManager");

	private static AppLovinManager instance;

	/**
	 * Last ad received from loadNextAd; it is what showAndRender displays.
	 */
	private AppLovinAd interstitial = null;
	private int initCallbackId = 0;
	private boolean isAvailable = false;

	public static void init(final boolean waitForInterstitial, int callbackId) {
		instance = new AppLovinManager();
		instance.init2(waitForInterstitial, callbackId);
	}

	public static boolean checkInterstitial() {
		return instance.checkInterstitial2();
	}

	public static void showInterstitial() {
		instance.showInterstitial2();
	}

	private void init2(final boolean waitForInterstitial, int callbackId) {
		log.method();

		log.d("waitForInterstitial: " + waitForInterstitial);
		log.d("callbackId: " + callbackId);

		// Stored before the UI post so the load listener and the delayed fallback both see it.
		initCallbackId = callbackId;

		AppActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppLovinSdk.initializeSdk(AppActivity.instance);

				// With waitForInterstitial false, JavaScript gets true after 0 ms; with it true,
				// it gets false after 10 s unless the load result answered first.
				int delay = 0;
				String result = "true";

				loadInterstitial();

				if (waitForInterstitial) {
					delay = 10;
					result = "false";
				}

				if (initCallbackId > 0) {
					final String resultString = result;
					// Created on the UI thread, so the delayed task runs on the main looper.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							AppActivity.instance.runOnGLThread(new Runnable() {
								@Override
								public void run() {
									// Checked again because the load listener may already have
									// answered and reset the id.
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

	private void loadInterstitial() {
		log.method();

		// Each request ends in exactly one of the two listener methods below.
		AppLovinSdk.getInstance(AppActivity.instance).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
			@Override
			public void adReceived(AppLovinAd appLovinAd) {
				log.method();
				interstitial = appLovinAd;
				// Set before posting to JavaScript, so a checkInterstitial call from the loaded
				// event already returns true.
				isAvailable = true;

				AppActivity.instance.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Cocos2dxJavascriptJavaBridge.evalString("AdManager.onInterstitialLoaded('applovin')");

						if (initCallbackId > 0) {
							Cocos2dxJavascriptJavaBridge.evalString("Native.callback(" + initCallbackId + ", true)");
							initCallbackId = 0;
						}
					}
				});
			}

			@Override
			public void failedToReceiveAd(int errorCode) {
				log.method();
				log.e("errorCode: " + errorCode);

				AppActivity.instance.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Cocos2dxJavascriptJavaBridge.evalString("AdManager.onInterstitialLoadingError('applovin')");

						if (initCallbackId > 0) {
							Cocos2dxJavascriptJavaBridge.evalString("Native.callback(" + initCallbackId + ", false)");
							initCallbackId = 0;
						}
					}
				});
			}
		});
	}

	private boolean checkInterstitial2() {
		log.method();
		return isAvailable;
	}

	private void showInterstitial2() {
		log.method();

		// Checked on the calling thread before anything is posted, so an unavailable ad produces
		// no dialog and no event.
		if (!isAvailable) {
			log.e("not available");
			return;
		}

		AppActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A new dialog is built for each show, with fresh listeners.
				AppLovinInterstitialAdDialog adDialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(AppActivity.instance), AppActivity.instance);

				adDialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
					@Override
					public void adDisplayed(AppLovinAd appLovinAd) {
						log.method();
						// Cleared once the ad is on screen; it is set again only when the reload
						// started in adHidden succeeds.
						isAvailable = false;

						AppActivity.instance.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								Cocos2dxJavascriptJavaBridge.evalString("AdManager.onInterstitialAppeared('applovin')");
							}
						});
					}

					@Override
					public void adHidden(AppLovinAd appLovinAd) {
						log.method();
						AppActivity.instance.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								Cocos2dxJavascriptJavaBridge.evalString("AdManager.onInterstitialDismissed('applovin')");
							}
						});
						// The reload is posted to the UI thread, where loadInterstitial also first
						// runs during init.
						AppActivity.instance.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadInterstitial();
							}
						});
					}
				});

				adDialog.setAdClickListener(new AppLovinAdClickListener() {
					@Override
					public void adClicked(AppLovinAd appLovinAd) {
						log.method();
						AppActivity.instance.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								Cocos2dxJavascriptJavaBridge.evalString("AdManager.onInterstitialClicked('applovin')");
							}
						});
					}
				});

				adDialog.showAndRender(interstitial);
			}
		});
	}

}
