package com.evvelio.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStore;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host's part: what Android and the Play Store do for the app. */
public class Host {

    public static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    /** Binds the billing stand-in for the app's bind intent, as the Play Store would. */
    public static void bindPlayStore() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(BILLING_BIND).setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", PlayStore.class.getName()), new PlayStore(app));
    }

    /** The intent the launcher starts the app with. */
    public static Intent launcherIntent(Class<? extends Activity> activity) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), activity);
    }

    /** Creates, starts and resumes the activity, then runs the main looper. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's start: binds billing, launches the activity and tells what the game received. */
    public static void start(Class<? extends Activity> activity) {
        bindPlayStore();
        Cocos2dxJavascriptJavaBridge.scripts.clear();
        Activity started = launch(activity, launcherIntent(activity)).get();
        System.out.println("Started " + started.getComponentName().flattenToShortString()
                + " in package " + started.getPackageName() + ": created, started, resumed.");
        System.out.println("Scripts the game received: " + Cocos2dxJavascriptJavaBridge.scripts.size());
        for (String script : Cocos2dxJavascriptJavaBridge.scripts) {
            System.out.println("  " + script);
        }
    }
}
