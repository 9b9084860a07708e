/*
 * Drives the game's purchase code against the PlayStore stub and checks the Native.callback
 * scripts it sends back, through assertScripts. Every test starts with init, which can bind the
 * stub, then launches, starts PurchaseManager with two product ids and idles. answerPurchaseScreen
 * builds the stub's purchase screen from the intent the app started, passes its result to the
 * activity's onActivityResult, and idles again, so callbacks can be asserted right after it.
 * owned() asks the stub directly which products it still holds for the game's package.
 */
package com.evvelio.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.android.vending.billing.PlayStore;
import com.facebook.AccessToken;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** In-app purchases through the app's IabHelper and the Play Store's billing service. */
public abstract class PurchaseTest extends GameTest {

    /**
     * The action the game registers a receiver for once billing is set up; tests check for that
     * receiver and broadcast the action to report changed purchases.
     */
    private static final Intent PURCHASES_UPDATED = new Intent("com.android.vending.billing.PURCHASES_UPDATED");

    protected PurchaseTest(String pkg) {
        super(pkg);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the app, bound to the Play Store or not, and the game starts its purchases. */
    private void init(boolean playStore) {
        if (playStore) {
            Host.bindPlayStore();
        }
        launch();
        call("PurchaseManager", "init", "coins1,coins2");
        // Idles so that work posted during launch and init has run before the test goes on.
        Host.idle();
    }

    /** The Play Store's purchase screen answers, and Android hands its answer to the activity. */
    private Intent answerPurchaseScreen() {
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        // The app must start the buy intent with request code 10001, or this fails.
        assertEquals(10001, requestCode);
        Intent screen = shadowOf(app()).getNextStartedActivity();
        // Creating the screen runs its onCreate, which sets its result at once, so no user action
        // is needed.
        ShadowActivity answer = shadowOf(Robolectric.buildActivity(PlayStore.PurchaseScreen.class, screen).create().get());
        invoke(activity.getClass(), activity, "onActivityResult", requestCode, answer.getResultCode(), answer.getResultIntent());
        Host.idle();
        // Returned so that tests can check the extras the app put in the buy intent.
        return screen;
    }

    private List<String> owned() {
        return new PlayStore(app()).getPurchases(3, pkg, "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    @Test
    public void initSetsUpBillingAndQueriesTheInventory() {
        init(true);
        assertTrue(shadowOf(app()).hasReceiverForIntent(PURCHASES_UPDATED));
        Object manager = field(type("PurchaseManager"), null, "instance");
        // Bare ids from init are kept with the package as prefix: coins1 becomes pkg + ".coins1".
        assertEquals(Arrays.asList(pkg + ".coins1", pkg + ".coins2"), field(type("PurchaseManager"), manager, "productIds"));
        // No script is expected; setup and the inventory query alone call nothing back.
        assertScripts();
    }

    @Test
    public void cancelledPurchaseAnswersWithoutAProduct() {
        init(true);
        // The last argument is a callback id; Native.callback(5) below answers this call.
        call("PurchaseManager", "startPurchase", "coins1", 5);
        Intent screen = answerPurchaseScreen();
        assertEquals(pkg + ".coins1", screen.getStringExtra("sku"));
        // The stub cancels unpaid products, so the callback carries only the id.
        assertScripts("Native.callback(5)");
    }

    @Test
    public void secondPurchaseWhileOneIsPendingFailsAtOnce() {
        init(true);
        call("PurchaseManager", "startPurchase", "coins1", 5);
        call("PurchaseManager", "startPurchase", "coins2", 6);
        // coins1's screen is still unanswered, so only the second call answers, at once.
        assertScripts("Native.callback(6)");
    }

    @Test
    public void paidPurchaseWithoutTheAppsSignatureFailsAndIsNotConsumed() {
        // Paid before init, so the stub answers OK, but its data is signed with the stub's own
        // key.
        PlayStore.payFor(pkg + ".coins2");
        init(true);
        call("PurchaseManager", "startPurchase", "coins2", 7);
        answerPurchaseScreen();
        assertScripts("Native.callback(7)");
        // A purchase that fails the check stays owned, since it is not consumed.
        assertTrue(owned().contains(pkg + ".coins2"));

        app().sendBroadcast(PURCHASES_UPDATED);
        Host.idle();
        // Even after the broadcast, no callback comes and the product stays owned.
        assertScripts();
        assertTrue(owned().contains(pkg + ".coins2"));
    }

    @Test
    public void otherResultsGoOnToFacebook() {
        // Clears any signed-in user, so login has to open the sign-in screen.
        AccessToken.setCurrentAccessToken(null);
        init(true);
        call("PurchaseManager", "startPurchase", "coins1", 5);
        call("FacebookManager", "login", 9);
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("user_id", "u1"));
        // The sign-in result, sent while the purchase screen is still open, reaches only the login
        // callback.
        assertScripts("Native.callback(9, true)");
        answerPurchaseScreen();
        // The purchase result, handed over afterwards, still reaches callback 5.
        assertScripts("Native.callback(5)");
    }

    @Test
    public void destroyUnregistersAndDisposes() {
        init(true);
        controller.pause().stop().destroy();
        assertFalse(shadowOf(app()).hasReceiverForIntent(PURCHASES_UPDATED));
        // Destroying must unbind exactly one service connection.
        assertEquals(1, shadowOf(app()).getUnboundServiceConnections().size());
    }

    @Test
    public void withoutBillingSetupFailsAndPurchaseEndsInItsCallback() {
        // Without the stub bound, setup fails and no receiver is registered.
        init(false);
        assertFalse(shadowOf(app()).hasReceiverForIntent(PURCHASES_UPDATED));
        call("PurchaseManager", "startPurchase", "coins1", 8);
        Host.idle();
        // The purchase fails without opening a screen and still answers its own callback.
        assertScripts("Native.callback(8)");
    }
}
