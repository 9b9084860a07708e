package com.evvelio.realvegas3;

import com.chartboost.sdk.Chartboost;

/**
 * Hands AppActivity's lifecycle calls on to the Chartboost SDK, with the activity where the SDK
 * takes one.
 */
public class ChartboostManager {

	private static Log log = new Log("ChartboostManager");

	static void onStart() {
		log.method();
		Chartboost.onStart(AppActivity.instance);
	}

	static void onResume() {
		log.method();
		Chartboost.onResume(AppActivity.instance);
	}

	static void onPause() {
		log.method();
		Chartboost.onPause(AppActivity.instance);
	}

	static void onStop() {
		log.method();
		Chartboost.onStop(AppActivity.instance);
	}

	static void onBackPressed() {
		log.method();
		Chartboost.onBackPressed();
	}

	static void onDestroy() {
		log.method();
		Chartboost.onDestroy(AppActivity.instance);
	}

}
