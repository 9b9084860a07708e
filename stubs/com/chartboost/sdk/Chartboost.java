// Stand-in for the Chartboost ad SDK: it keeps the lifecycle state it is given and shows no ads,
// so back is never taken by an ad of its own.
package com.chartboost.sdk;

import android.app.Activity;

public class Chartboost {

    public static String state;
    public static Activity activity;

    private static void keep(String newState, Activity newActivity) {
        state = newState;
        activity = newActivity;
    }

    public static void onStart(Activity activity) {
        keep("started", activity);
    }

    public static void onResume(Activity activity) {
        keep("resumed", activity);
    }

    public static void onPause(Activity activity) {
        keep("paused", activity);
    }

    public static void onStop(Activity activity) {
        keep("stopped", activity);
    }

    public static void onDestroy(Activity activity) {
        keep("destroyed", activity);
    }

    public static boolean onBackPressed() {
        state = "back pressed";
        return false;
    }
}
