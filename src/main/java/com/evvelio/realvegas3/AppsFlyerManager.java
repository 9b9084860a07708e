/*
 * Reports install attribution and in-game events to AppsFlyer through its singleton. onCreate sets
 * the SDK up once with the developer key, a listener and the currency, then starts tracking. Each
 * track method builds an optional map of event values and sends one event. Every method reads
 * AppActivity.instance, so it must already be set when any of them runs, and each first logs its
 * own call and arguments.
 */
package com.evvelio.realvegas3;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerManager {

	private static Log log = new Log("AppsFlyerManager");

	static void onCreate() {
		log.method();

		String devKey = "YOUR_APPSFLYER_DEV_KEY";

		// The listener only logs what AppsFlyer reports: data key by key at debug level and
		// failures at error level. Nothing is kept or passed on to the game.
		AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
			@Override
			public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
				log.method();
				log.d("conversionData:");
				for (String key : conversionData.keySet()) {
					log.d(key + " = " + conversionData.get(key));
				}
			}

			@Override
			public void onInstallConversionFailure(String error) {
				log.method();
				log.e("error: " + error);
			}

			@Override
			public void onAppOpenAttribution(Map<String, String> attributionData) {
				log.method();
				for (String attributionKey : attributionData.keySet()) {
					log.d("attributionData: " + attributionKey + " = " + attributionData.get(attributionKey));
				}
			}

			@Override
			public void onAttributionFailure(String errorMessage) {
				log.method();
				log.e("errorMessage: " + errorMessage);
			}
		};

		// init comes first, with the key and the listener. startTracking, which is given the
		// Application rather than the activity, runs last, after the deep-link data and the
		// currency are set.
		AppsFlyerLib.getInstance().init(devKey, conversionListener, AppActivity.instance.getApplicationContext());
		AppsFlyerLib.getInstance().sendDeepLinkData(AppActivity.instance);
		AppsFlyerLib.getInstance().setCurrencyCode("USD");
		AppsFlyerLib.getInstance().startTracking(AppActivity.instance.getApplication());
	}

	public static void trackEvent(String name) {
		log.method();
		log.d("name: " + name);

		// A null value map sends the bare event name with no parameters.
		AppsFlyerLib.getInstance().trackEvent(AppActivity.instance, name, null);
	}

	public static void trackLevelUp(int level) {
		log.method();
		log.d("level: " + level);

		Map<String, Object> eventValue = new HashMap<>();
		eventValue.put(AFInAppEventParameterName.LEVEL, level); // built in parameter
		eventValue.put(AFInAppEventParameterName.PARAM_1, FacebookManager.getLoggedIn()); // custom parameter 1 (fb logged in)
		AppsFlyerLib.getInstance().trackEvent(AppActivity.instance, AFInAppEventType.LEVEL_ACHIEVED, eventValue);
	}

	public static void trackInterstitialAppeared(String provider) {
		log.method();
		log.d("provider: " + provider);

		Map<String, Object> eventValue = new HashMap<>();
		// Appeared and clicked events both put the provider under PARAM_2. PARAM_1 is used only by
		// trackLevelUp.
		eventValue.put(AFInAppEventParameterName.PARAM_2, provider);
		AppsFlyerLib.getInstance().trackEvent(AppActivity.instance, "interstitial_appeared", eventValue);
	}

	public static void trackInterstitialClicked(String provider) {
		log.method();
		log.d("provider: " + provider);

		Map<String, Object> eventValue = new HashMap<>();
		eventValue.put(AFInAppEventParameterName.PARAM_2, provider);
		AppsFlyerLib.getInstance().trackEvent(AppActivity.instance, "interstitial_clicked", eventValue);
	}

	public static void trackPurchase(String productId, int price) {
		log.method();
		log.d("productId: " + productId);
		log.d("price: " + price);

		Map<String, Object> eventValue = new HashMap<>();
		eventValue.put(AFInAppEventParameterName.CONTENT_ID, productId);
		// Revenue is the int price as given, read in the USD currency set in onCreate. For
		// example, trackPurchase("chips", 199) sends PURCHASE with CONTENT_ID "chips" and REVENUE
		// 199.
		eventValue.put(AFInAppEventParameterName.REVENUE, price);
		AppsFlyerLib.getInstance().trackEvent(AppActivity.instance, AFInAppEventType.PURCHASE, eventValue);
	}

}
