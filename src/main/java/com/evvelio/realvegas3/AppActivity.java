/*
 * Main Cocos2d-x activity that starts the native services, publishes itself as the static instance
 * other classes reach, and relays lifecycle events to the game's JavaScript. onCreate reads an
 * offer id from a deep link or notification extras, clears notifications, calls onCreate on
 * AppsFlyerManager, FacebookManager and FirebaseManager, sets gdprEnabled from the system locale's
 * country, and fetches the advertising id on a background thread. No lifecycle event reaches
 * GameManager until setGameManagerInitialized has run, and foreground and resume events also need
 * an earlier stop or pause. Activity results go to PurchaseManager first, then to the framework
 * and FacebookManager.
 */
package com.evvelio.realvegas3;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.os.ConfigurationCompat;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class AppActivity extends Cocos2dxActivity {

	private static Log log = new Log("AppActivity");

	/**
	 * Set in onCreate; AdMobManager and other static helpers reach the activity through it, so
	 * they must not run before onCreate.
	 */
	static AppActivity instance;
	/**
	 * Last offer id seen from a deep link or notification; a later intent without one keeps the
	 * old value.
	 */
	String offerId = null;
	/**
	 * Set on the first stop and never cleared, like wasPaused on the first pause, so each stays
	 * true afterwards.
	 */
	boolean wasStopped = false;
    boolean wasPaused = false;
    /**
     * Static, so it survives activity recreation; until setGameManagerInitialized runs, no
     * lifecycle event is forwarded to JavaScript.
     */
    static boolean gameManagerInitialized;
    boolean gdprEnabled = false;
    /**
     * Written by the background thread in onCreate; stays null when the lookup fails or ad
     * tracking is limited.
     */
    static String advertisingId;

    public static void setGameManagerInitialized() {
        gameManagerInitialized = true;
    }

    public static String getAdvertisingId() {
    	// An empty string while the id is unknown, not yet fetched, or withheld.
    	return advertisingId == null ? "" : advertisingId;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		log.method();
		super.onCreate(savedInstanceState);
		// Set early so the background thread's AppActivity.instance lookup below sees this
		// activity.
		instance = this;

        Fabric.with(this, new Crashlytics());

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Both handlers read the launch intent; a notification offerId extra overrides a deep-link
		// o parameter because its handler runs second.
		handleLaunchFromDeepLink(getIntent());
        handleLaunchFromNotification(getIntent());
		cancelNotificationsWithoutExtras();

		AppsFlyerManager.onCreate();
		FacebookManager.onCreate();
        FirebaseManager.onCreate();

        String[] gdprCountries = {
            "AUT", // Austria
            "BEL", // Belgium
            "BGR", // Bulgaria
            "CHE", // Switzerland
            "CYP", // Cyprus
            "CZE", // Czech Republic
            "DEU", // Germany
            "DNK", // Denmark
            "ESP", // Spain
            "EST", // Estonia
            "FIN", // Finland
            "FRA", // France
            "GBR", // United Kingdom
            "GRC", // Greece
            "HRV", // Croatia
            "HUN", // Hungary
            "IRL", // Ireland
            "ITA", // Italy
            "LTU", // Lithuania
            "LUX", // Luxembourg
            "LVA", // Latvia
            "MLT", // Malta
            "NLD", // Netherlands
            "NOR", // Norway
            "POL", // Poland
            "PRT", // Portugal
            "ROU", // Romania
            "SVK", // Slovakia
            "SVN", // Slovenia
            "SWE", // Sweden
        };
        // Uses the first locale of the system-wide configuration, not the app's, and its
        // three-letter ISO 3166 country; for example a de_DE locale gives DEU, which is in the
        // list. getISO3Country throws MissingResourceException for a country with no three-letter
        // code.
        String countryCode = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getISO3Country();
        log.d("countryCode: " + countryCode);

        // The flag is only ever set here, once per activity creation, and nothing clears it.
        if (Arrays.asList(gdprCountries).contains(countryCode)) {
            log.d("gdpr enabled");
            gdprEnabled = true;
        }

        // getAdvertisingIdInfo blocks and must not run on the main thread, hence the plain thread;
        // readers of advertisingId see null until it finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdvertisingIdClient.Info idInfo = null;
                try {
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(AppActivity.instance);
                } catch (IOException e) {
                    log.d("Unrecoverable error connecting to Google Play services");
                } catch (GooglePlayServicesRepairableException e) {
                    log.d("Encountered a recoverable error connecting to Google Play services.");
                } catch (GooglePlayServicesNotAvailableException e) {
                    log.d("Google Play services is not available entirely.");
                }

                if (idInfo != null) {
                    boolean isLimitAdTrackingEnabled = idInfo.isLimitAdTrackingEnabled();
                    log.d("isLimitAdTrackingEnabled: " + isLimitAdTrackingEnabled);
                    // When the user limits ad tracking the id stays null.
                    if (!isLimitAdTrackingEnabled) {
                        advertisingId = idInfo.getId();
                        log.d("advertisingId: " + advertisingId);
                    }
                }
            }
        }).start();
	}

	public void handleLaunchFromDeepLink(Intent intent) {
		log.method();
		if (intent == null)
			return;

		Uri uri = intent.getData();
		// Opaque URIs are skipped because getQueryParameter throws UnsupportedOperationException
		// on them.
		if (uri == null || !uri.isHierarchical())
			return;

		// Example: a URI ending in ?o=abc sets offerId to abc; with no o parameter the current
		// value stays.
		String offerId = uri.getQueryParameter("o");
		if (offerId == null)
			return;

		this.offerId = offerId;
		log.d("offerId: " + this.offerId);
	}

    public void handleLaunchFromNotification(Intent intent) {
		log.method();
		if (intent == null)
			return;

		Bundle extras = intent.getExtras();
		if (extras == null)
			return;

		if (extras.containsKey("offerId")) {
			// getString returns null when the extra is not a string, and that null overwrites any
			// earlier id.
			offerId = extras.getString("offerId");
			log.d("offerId: " + offerId);
		}

		if (extras.containsKey("notificationId")) {
			// getInt returns 0 when the value is missing or not an int.
			int notificationId = extras.getInt("notificationId");
			log.d("notificationId: " + notificationId);

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager == null)
				return;

			// Cancels only the notification this intent came from, by the id its extras carry.
			notificationManager.cancel(notificationId);
		}
    }

	public void cancelNotificationsWithoutExtras() {
		log.method();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;
        // Cancels the notification posted with id 1 and no tag, on each launch and new intent.
        notificationManager.cancel(1);
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		log.method();
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Drawable opaque
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}

	@Override
	protected void onStart() {
		log.method();
		super.onStart();
        ChartboostManager.onStart();
		// Fires only when returning from a real stop; the first start after launch is skipped
		// because wasStopped is still false.
		if (gameManagerInitialized && wasStopped) {
			// The script is evaluated on the GL thread, where the Cocos2d-x JS engine runs.
			instance.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Cocos2dxJavascriptJavaBridge.evalString("GameManager.onAppForegrounded()");
				}
			});
		}
    }

	@Override
	protected void onStop() {
		log.method();
		super.onStop();
        ChartboostManager.onStop();
		// Set even before the game manager is ready, so a later start still reports foregrounding
		// once it is.
		wasStopped = true;
		if (gameManagerInitialized) {
			instance.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("GameManager.onAppBackgrounded()");
                }
            });
		}
	}

	@Override
	protected void onRestart() {
		log.method();
		super.onRestart();
	}

	@Override
	protected void onResume() {
		log.method();
		super.onResume();
        ChartboostManager.onResume();
        // The first resume after launch is skipped, since no onPause has set wasPaused yet.
        if (gameManagerInitialized && wasPaused) {
            instance.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("GameManager.onAppResumed()");
                }
            });
        }
	}

	@Override
	protected void onPause() {
		log.method();
		super.onPause();
        ChartboostManager.onPause();
        wasPaused = true;
        if (gameManagerInitialized) {
            instance.runOnGLThread(new Runnable() {
                 @Override
                 public void run() {
                     Cocos2dxJavascriptJavaBridge.evalString("GameManager.onAppPaused()");
                 }
            });
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		log.method();
		log.d("requestCode: " + requestCode);
		log.d("resultCode: " + resultCode);
		log.d("intent: " + data);
		// A true return from PurchaseManager consumes the result, so neither super nor
		// FacebookManager sees it.
		if (PurchaseManager.instance != null && PurchaseManager.instance.onActivityResult(requestCode, resultCode, data))
			return;
		super.onActivityResult(requestCode, resultCode, data);
		FacebookManager.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    protected void onNewIntent(Intent intent) {
        log.method();
        log.d("intent: " + intent);
        super.onNewIntent(intent);
        // Same handling as at launch, for intents delivered to the running activity.
        handleLaunchFromDeepLink(intent);
        handleLaunchFromNotification(intent);
        cancelNotificationsWithoutExtras();
    }

	@Override
	public void onBackPressed() {
		log.method();
		// super is not called, so Back never finishes the activity here; only ChartboostManager
		// gets the event.
		ChartboostManager.onBackPressed();
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		log.method();
		log.d("newConfig: " + newConfig);
		super.onConfigurationChanged(newConfig);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		log.method();
		log.d("savedInstanceState: " + savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		log.method();
		log.d("outState: " + outState);
		super.onSaveInstanceState(outState);
	}

    @Override
    protected void onDestroy() {
    	log.method();
    	super.onDestroy();

        // PurchaseManager.instance may still be null at this point, hence the check.
        if (PurchaseManager.instance != null) {
            PurchaseManager.instance.onDestroy();
        }

        FacebookManager.onDestroy();
        ChartboostManager.onDestroy();
	}

	/**
	 * Stops the Cocos2d-x director by evaluating cc.director.end() on the GL thread, where the
	 * engine runs.
	 */
	private void exitApp() {
		log.method();
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString("cc.director.end()");
			}
		});
    }

}
