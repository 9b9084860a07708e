/*
 * Main Cocos2d-x activity. onCreate stores the activity in the static instance that the manager
 * classes use, starts crash reporting, keeps the screen on, and reads an offer id from a deep link
 * or a notification before it starts the attribution, Facebook and Firebase managers. It sets a
 * GDPR flag from the system locale's country and fetches the advertising id on a background
 * thread. Lifecycle callbacks go to ChartboostManager. Once setGameManagerInitialized has been
 * called, they also notify the JavaScript GameManager on the GL thread. Activity results go first
 * to PurchaseManager and, if it does not handle them, to the superclass and Facebook.
 */
package com.evvelio.realvegas2;

import android.app.NotificationManager;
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
	 * Set in onCreate; other classes read it, so their calls must come after onCreate.
	 */
	static AppActivity instance;
	/**
	 * Written on a background thread; it stays null if the lookup fails or limit ad tracking is
	 * on.
	 */
	static String advertisingId;
	/**
	 * Gates every JavaScript lifecycle notification in this class.
	 */
	static boolean gameManagerInitialized;

	/**
	 * Last offer id seen; each later deep link or notification that carries one overwrites it.
	 */
	String offerId = null;
	/**
	 * Set in onStop; the first onStart after launch sees false and sends no foreground event.
	 */
	boolean wasStopped = false;
	/**
	 * Set in onPause; the first onResume after launch sees false and sends no resume event.
	 */
	boolean wasPaused = false;
	boolean gdprEnabled = false;

	public static void setGameManagerInitialized() {
		gameManagerInitialized = true;
	}

	public static String getAdvertisingId() {
		return advertisingId == null  ? "" : advertisingId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		log.method();
		super.onCreate(savedInstanceState);

		// Assigned before the managers start, because AppsFlyerManager.onCreate reads
		// AppActivity.instance.
		instance = this;

		Fabric.with(this, new Crashlytics());

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The deep link is read first and the notification second, so if both carry an offer id,
		// the notification's value is kept.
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
				"GBR", // UK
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
		// Alpha-3 country of the first system locale; for example, a de_DE locale gives "DEU",
		// which is in the list, so gdprEnabled becomes true.
		String countryCode = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getISO3Country();
		log.d("countryCode: " + countryCode);
		if (Arrays.asList(gdprCountries).contains(countryCode)) {
			log.d("gdpr enabled");
			gdprEnabled = true;
		}

		// getAdvertisingIdInfo blocks and must not run on the main thread, so it runs in its own
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				AdvertisingIdClient.Info adInfo = null;

				try {
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(instance);
				} catch (IOException e) {
					log.d("Unrecoverable error connecting to Google Play services");
				} catch (GooglePlayServicesRepairableException e) {
					log.d("Encountered a recoverable error connecting to Google Play services.");
				} catch (GooglePlayServicesNotAvailableException e) {
					log.d("Google Play services is not available entirely.");
				}

				// Any of the caught failures leaves adInfo null, and advertisingId then stays
				// unset.
				if (adInfo == null) {
					return;
				}

				boolean isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
				log.d("isLimitAdTrackingEnabled: " + isLimitAdTrackingEnabled);

				// The id is stored only when the user has not limited ad tracking.
				if (!isLimitAdTrackingEnabled) {
					advertisingId = adInfo.getId();
					log.d("advertisingId: " + advertisingId);
				}
			}
		}).start();

	}

	public void handleLaunchFromDeepLink(Intent intent) {
		log.method();

		if (intent == null) {
			return;
		}

		Uri uri = intent.getData();

		// getQueryParameter throws on opaque URIs such as mailto:, so only hierarchical URIs are
		// read.
		if (uri == null || !uri.isHierarchical()) {
			return;
		}

		// A link ending in "?o=123" sets offerId to "123"; a link without o leaves the previous
		// value.
		String offerIdParameter = uri.getQueryParameter("o");

		if (offerIdParameter == null) {
			return;
		}

		offerId = offerIdParameter;

		log.d("offerId: " + offerId);
	}

	public void handleLaunchFromNotification(Intent intent) {
		log.method();

		if (intent == null) {
			return;
		}

		Bundle extras = intent.getExtras();

		if (extras == null) {
			return;
		}

		if (extras.containsKey("offerId")) {
			offerId = extras.getString("offerId");
			log.d("offerId: " + offerId);
		}

		// A notification that carries its own id is dismissed when the app opens from it.
		if (extras.containsKey("notificationId")) {
			int id = extras.getInt("notificationId");
			log.d("notificationId: " + id);

			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			if (nm != null) {
				nm.cancel(id);
			}
		}
	}

	public void cancelNotificationsWithoutExtras() {
		log.method();

		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (nm != null) {
			// cancel the notification with id 1
			nm.cancel(1);
		}
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		log.method();
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Red, green and blue of 5, 6 and 5 bits, no alpha, a 16-bit depth buffer and an 8-bit
		// stencil buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}

	@Override
	protected void onStart() {
		log.method();
		super.onStart();

		ChartboostManager.onStart();

		if (!gameManagerInitialized) {
			return;
		}

		// Skips the very first start, so onAppForegrounded is sent only on a return after a stop.
		if (!wasStopped) {
			return;
		}

		instance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString("GameManager.onAppForegrounded()");
			}
		});
	}

	@Override
	protected void onStop() {
		log.method();
		super.onStop();

		ChartboostManager.onStop();

		// Set before the guard, so a stop that happens before the game manager is ready still lets
		// the next start report foregrounding.
		wasStopped = true;

		if (!gameManagerInitialized) {
			return;
		}

		instance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString("GameManager.onAppBackgrounded()");
			}
		});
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

		if (!gameManagerInitialized) {
			return;
		}

		if (!wasPaused) {
			return;
		}

		instance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString("GameManager.onAppResumed()");
			}
		});
	}

	@Override
	protected void onPause() {
		log.method();
		super.onPause();

		ChartboostManager.onPause();

		wasPaused = true;

		if (!gameManagerInitialized) {
			return;
		}

		instance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString("GameManager.onAppPaused()");
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		log.method();
		log.d("requestCode: " + requestCode);
		log.d("resultCode: " + resultCode);
		log.d("intent: " + data);

		// When PurchaseManager reports the result as handled, neither the superclass nor Facebook
		// sees it.
		if (PurchaseManager.instance != null && PurchaseManager.instance.onActivityResult(requestCode, resultCode, data)) {
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
		FacebookManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		log.method();
		log.d("intent: " + intent);

		super.onNewIntent(intent);
		handleLaunchFromDeepLink(intent);
		handleLaunchFromNotification(intent);
		cancelNotificationsWithoutExtras();
	}

	@Override
	public void onBackPressed() {
		log.method();
		// super is not called, so the default back action, finishing the activity, does not run
		// here.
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

		if (PurchaseManager.instance != null) {
			PurchaseManager.instance.onDestroy();
		}

		FacebookManager.onDestroy();
		ChartboostManager.onDestroy();
	}

	private void exitApp() {
		log.method();

		runOnGLThread(new Runnable() {
			public void run() {
				// Asks the Cocos2d-x director to end, on the GL thread where the JavaScript engine
				// runs.
				Cocos2dxJavascriptJavaBridge.evalString("cc.director.end()");
			}
		});
	}

}
