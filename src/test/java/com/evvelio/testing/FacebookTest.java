/*
 * Checks the app's FacebookManager against the Facebook classes on the test classpath: sign-in,
 * Graph loads, game requests and app events. Sign-in and requests open a screen for a result.
 * answer() takes that started intent off the shadow activity, checks its action and feeds a result
 * back, and that result drives the manager's callback to the game. Graph loads answer on the
 * looper, so tests call Host.idle() before reading scripts. Every test starts signed out, because
 * the current AccessToken and the manager's static loggedIn flag both outlive a single test.
 */
package com.evvelio.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Facebook sign-in, Graph, requests and app events. */
public abstract class FacebookTest extends GameTest {

    protected FacebookTest(String pkg) {
        super(pkg);
    }

    @Before
    public void signedOut() {
        AccessToken.setCurrentAccessToken(null);
        // Clearing only the token would leave a static loggedIn of true from an earlier sign-in.
        setField(type("FacebookManager"), null, "loggedIn", false);
    }

    /** The user answers the screen the app started last, and Android hands the answer back. */
    private Intent answer(String action, int resultCode, Intent data) {
        // Takes the next pending start-for-result, so each answer pairs with the screen the latest
        // manager call opened as long as nothing else is pending.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        // The result goes to the activity with the original request, which is how the manager's
        // login or dialog learns the outcome.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        return started.intent;
    }

    /**
     * Signs in as u1: the user_id extra in the result becomes the token's user id, as
     * signInSucceedsAndSignOutEnds checks.
     */
    private void signIn(int callbackId) {
        call("FacebookManager", "login", callbackId);
        answer(LoginManager.SIGN_IN, Activity.RESULT_OK, new Intent().putExtra("user_id", "u1"));
    }

    @Test
    public void signInSucceedsAndSignOutEnds() {
        launch();
        signIn(3);
        assertScripts("Native.callback(3, true)");
        assertEquals(true, call("FacebookManager", "getLoggedIn"));
        assertEquals("u1", AccessToken.getCurrentAccessToken().getUserId());
        call("FacebookManager", "logout");
        assertEquals(false, call("FacebookManager", "getLoggedIn"));
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void cancelledSignInAnswersFalse() {
        launch();
        call("FacebookManager", "login", 4);
        // A cancelled result with no data answers false and leaves the manager signed out.
        answer(LoginManager.SIGN_IN, Activity.RESULT_CANCELED, null);
        assertScripts("Native.callback(4, false)");
        assertEquals(false, call("FacebookManager", "getLoggedIn"));
    }

    @Test
    public void tokenFromBeforeIsSignedInUntilTheTrackerStops() {
        // A token present before launch counts as signed in without any login call.
        AccessToken.setCurrentAccessToken(new AccessToken("u9"));
        launch();
        assertEquals(true, call("FacebookManager", "getLoggedIn"));
        // Once the activity is destroyed, clearing the token no longer changes getLoggedIn, which
        // stays true.
        controller.pause().stop().destroy();
        AccessToken.setCurrentAccessToken(null);
        assertEquals(true, call("FacebookManager", "getLoggedIn"));
    }

    @Test
    public void graphAnswersComeBackToTheGame() {
        launch();
        // Signed out, loadUserInfo still answers, with an empty JSON object.
        call("FacebookManager", "loadUserInfo", 8);
        Host.idle();
        assertScripts("Native.callback(8, '{}')");

        signIn(3);
        // Drops signIn's own Native.callback(3, true) so only the three loads are compared.
        scripts().clear();
        call("FacebookManager", "loadUserInfo", 8);
        call("FacebookManager", "loadPlayingFriends", 9);
        call("FacebookManager", "loadGifts", 10);
        Host.idle();
        // Answers arrive in completion order, not call order: friends and gifts come back as an
        // empty JSON string before the user info, whose fields other than id are empty for this
        // token.
        assertScripts("Native.callback(9, '\"\"')", "Native.callback(10, '\"\"')",
                "Native.callback(8, '{\"id\":\"u1\",\"name\":\"\",\"first_name\":\"\",\"email\":\"\"}')");

        // Clears the recorded requests so only deleteGifts is seen; it splits "a,b" at the comma
        // into one DELETE request per id.
        GraphRequest.executed.clear();
        call("FacebookManager", "deleteGifts", "a,b");
        assertEquals(Arrays.asList("DELETE /a", "DELETE /b"), GraphRequest.executed);
    }

    @Test
    public void failedOrQuotedGraphAnswersStillReachTheGame() {
        launch();
        // With userFriendsEnabled on, the loads below still answer with an empty JSON string; the
        // finally puts the static flag back so later tests see it off.
        setField(type("FacebookManager"), null, "userFriendsEnabled", true);
        try {
            call("FacebookManager", "loadPlayingFriends", 9);
            call("FacebookManager", "loadGifts", 10);
            Host.idle();
        } finally {
            setField(type("FacebookManager"), null, "userFriendsEnabled", false);
        }
        assertScripts("Native.callback(9, '\"\"')", "Native.callback(10, '\"\"')");

        // An id holding a quote and a backslash must survive both JSON and the script's
        // single-quoted literal; parsedArgument runs the script in JavaScript to show the id comes
        // through intact.
        AccessToken.setCurrentAccessToken(new AccessToken("u\"1\\"));
        call("FacebookManager", "loadUserInfo", 8);
        Host.idle();
        assertEquals("u\"1\\", ((java.util.Map<?, ?>) parsedArgument(scripts().get(0))).get("id"));
    }

    @Test
    public void requestsGiveTheRecipients() {
        launch();
        // The comma-separated ids go out as the request's to list, and the recipients returned by
        // the dialog reach the game as a JSON array.
        call("FacebookManager", "sendGifts", "u1,u2", 11);
        Intent request = answer(GameRequestDialog.GAME_REQUEST, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("to", new ArrayList<>(Arrays.asList("u1", "u2"))));
        assertEquals(Arrays.asList("u1", "u2"), request.getStringArrayListExtra("to"));
        assertScripts("Native.callback(11, '[\"u1\",\"u2\"]')");

        // The invite dialog names no recipients and filters to people not using the app, marked by
        // the APP_NON_USERS extra.
        call("FacebookManager", "showInviteDialog", 12);
        request = answer(GameRequestDialog.GAME_REQUEST, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("to", new ArrayList<>(Arrays.asList("u3"))));
        assertEquals("APP_NON_USERS", request.getStringExtra("filters"));
        assertScripts("Native.callback(12, '[\"u3\"]')");
    }

    @Test
    public void appEventsAreLogged() {
        launch();
        assertTrue(AppEventsLogger.activated);
        AppEventsLogger.eventNames.clear();
        // The first event has a name, a value and params; the second has no name, and eventNames
        // shows it is not logged.
        call("FacebookManager", "trackEvent", "{\"name\":\"spin\",\"value\":2.5,\"params\":{\"slot\":\"7\"}}");
        call("FacebookManager", "trackEvent", "{\"value\":1}");
        call("FacebookManager", "trackPurchase", 5);
        assertEquals(Arrays.asList("spin"), AppEventsLogger.eventNames);
        // The last value and params recorded belong to "spin", and the purchase is logged as
        // amount and currency, here 5 USD.
        assertEquals(2.5, AppEventsLogger.eventValues.get(AppEventsLogger.eventValues.size() - 1), 0);
        assertEquals("7", AppEventsLogger.eventParams.get(AppEventsLogger.eventParams.size() - 1).getString("slot"));
        assertEquals("5 USD", AppEventsLogger.purchases.get(AppEventsLogger.purchases.size() - 1));
    }
}
