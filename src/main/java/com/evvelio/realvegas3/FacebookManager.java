/*
 * Connects the script side of a Cocos2d-x game to the Facebook SDK for login, profile and friend
 * queries, game-request dialogs for gifts and invites, app-request deletion and event logging.
 * onCreate must run first: it builds the shared CallbackManager, the event logger and the request
 * dialog that the other methods use. onActivityResult forwards activity results into that
 * CallbackManager, which triggers the login and dialog callbacks. Results go back to script code
 * by evaluating "Native.callback(id, ...)" on the GL thread. The pending-callback ids and the
 * login flag are static state shared by the script entry points and the SDK callbacks.
 */
package com.evvelio.realvegas3;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class FacebookManager {

    private static Log log = new Log("FacebookManager");

    /**
     * Chooses whether login asks for user_friends and whether the friends and apprequests queries
     * run at all; when it is false they answer with an empty JSON string instead.
     */
    private static boolean userFriendsEnabled;

    private static CallbackManager callbackManager;
    private static AppEventsLogger logger;
    private static GameRequestDialog requestDialog;
    /**
     * Script callback id for the current login attempt; set by login and cleared to 0 once a
     * result is delivered, so each login reports at most once.
     */
    private static int loginCallbackId;
    /**
     * Script callback id for the current game-request dialog, set by sendGifts or showInviteDialog
     * just before the dialog opens and cleared after a successful send is reported.
     */
    private static int requestDialogCallbackId;
    private static AccessToken accessToken;
    private static AccessTokenTracker accessTokenTracker;

    /**
     * True after a cached token is found at startup or a login succeeds; false after logout or
     * when the token tracker sees the token removed.
     */
    private static boolean loggedIn;

    /**
     * Must run before any other method, because the callback manager, logger and request dialog it
     * creates are used by the rest of the class.
     */
    static void onCreate() {
        log.method();

        AppEventsLogger.activateApp(AppActivity.instance.getApplication());

        // A token cached from an earlier session marks the user as logged in without a new login
        // flow.
        accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            loggedIn = true;
        }

        callbackManager = CallbackManager.Factory.create();
        // The login callbacks are only reached when onActivityResult passes the login activity's
        // result to callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                log.method();
                log.d("loginResult: " + loginResult);

                loggedIn = true;

                accessToken = loginResult.getAccessToken();

                // SDK callbacks arrive off the GL thread, and the JavaScript bridge is evaluated
                // on the GL thread, so each result is posted there.
                AppActivity.instance.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loginCallbackId > 0) {
                            String jsString = "Native.callback(" + loginCallbackId + ", " + "true" + ")";
                            Cocos2dxJavascriptJavaBridge.evalString(jsString);
                            // Resetting to 0 stops a later SDK result that has no matching login
                            // call from reaching the old script callback; ids of 0 or below are
                            // never called.
                            loginCallbackId = 0;
                        }
                    }
                });
            }

            @Override
            public void onCancel() {
                log.method();

                AppActivity.instance.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loginCallbackId > 0) {
                            String jsString = "Native.callback(" + loginCallbackId + ", " + "false" + ")";
                            Cocos2dxJavascriptJavaBridge.evalString(jsString);
                            loginCallbackId = 0;
                        }
                    }
                });
            }

            @Override
            public void onError(FacebookException exception) {
                log.method();
                log.e("exception: " + exception);

                AppActivity.instance.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loginCallbackId > 0) {
                            String jsString = "Native.callback(" + loginCallbackId + ", " + "false" + ")";
                            Cocos2dxJavascriptJavaBridge.evalString(jsString);
                            loginCallbackId = 0;
                        }
                    }
                });
            }
        });

        // Keeps accessToken in step with the SDK's current token, and clears loggedIn when the
        // token goes away, for example after an SDK logout. onDestroy stops this tracker.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                log.method();
                accessToken = currentAccessToken;
                if (accessToken == null) loggedIn = false;
            }
        };

        logger = AppEventsLogger.newLogger(AppActivity.instance);

        requestDialog = new GameRequestDialog(AppActivity.instance);
        // Only a successful send is reported to script code. Cancel and error do nothing, so
        // requestDialogCallbackId keeps its value until the next dialog overwrites it.
        requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                Gson gson = new Gson();
                // The recipient id list becomes a JSON array, e.g. ["12","34"], and is passed as a
                // single-quoted string argument.
                final String recipientsJson = gson.toJson(result.getRequestRecipients());
                if (requestDialogCallbackId > 0) {
                    AppActivity.instance.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            String jsString = "Native.callback(" + requestDialogCallbackId + ", '" + recipientsJson + "')";
                            Cocos2dxJavascriptJavaBridge.evalString(jsString);
                            requestDialogCallbackId = 0;
                        }
                    });
                }
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        });
    }

    /**
     * Must be called from the activity's onActivityResult, or the login and request-dialog
     * callbacks never fire.
     */
    static void onActivityResult(int requestCode, int resultCode, Intent data) {
        log.method();

        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    static void onDestroy() {
        log.method();

        accessTokenTracker.stopTracking();
    }

    /**
     * Requests the current user's id, name, first_name and email from the Graph API and always
     * calls callbackId once with a JSON object string. A missing name, first_name or email becomes
     * "".
     */
    public static void loadUserInfo(final int callbackId) {
        log.method();

        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(final JSONObject object, GraphResponse response) {
                        log.method();
                        log.d("response: " + response.toString());

                        final JSONObject json = new JSONObject();

                        // If the response object is null or has no id, the exception is caught and
                        // the callback still receives whatever was put so far, which can be just
                        // "{}".
                        try {
                            String id = object.getString("id");
                            String name = object.has("name") ? object.getString("name") : "";
                            String firstName = object.has("first_name") ? object.getString("first_name") : "";
                            String email = object.has("email") ? object.getString("email") : "";

                            json.put("id", id);
                            json.put("name", name);
                            json.put("first_name", firstName);
                            json.put("email", email);

                            log.d("json: " + json);
                        } catch (Exception e) {
                            log.e("GraphRequest parsing error");
                        }

                        AppActivity.instance.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                // Backslashes are doubled before single quotes are escaped, so the
                                // JSON can sit inside a single-quoted JS literal. Doing quotes
                                // first would double the backslashes just added. For example,
                                // O'Neil becomes O\'Neil.
                                String jsString = "Native.callback(" + callbackId + ", '" + json.toString().replace("\\", "\\\\").replace("'", "\\'") + "')";
                                Cocos2dxJavascriptJavaBridge.evalString(jsString);
                            }
                        });
                    }
                });

        Bundle parameters = new Bundle();
        // Limits the /me response to the four fields read above.
        parameters.putString("fields", "id, name, first_name, email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    public static void loadPlayingFriends(final int callbackId) {
        log.method();

        // With friends enabled, the raw /me/friends response is passed through as escaped JSON. A
        // null body, such as on an error, becomes the JSON empty string "".
        if (userFriendsEnabled) {
            new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/friends", null, HttpMethod.GET, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    log.method();
                    log.d("response: " + response);

                    JSONObject object = response.getJSONObject();
                    final String responseJson = object == null ? "\"\"" : object.toString().replace("\\", "\\\\").replace("'", "\\'");
                    AppActivity.instance.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            String jsString = "Native.callback(" + callbackId + ", '" + responseJson + "')";
                            Cocos2dxJavascriptJavaBridge.evalString(jsString);
                        }
                    });
                }
            }).executeAsync();
        } else {
            // Without friends permission, the callback still fires, with the JSON text "" so
            // script parsing always gets a string value.
            AppActivity.instance.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    String jsString = "Native.callback(" + callbackId + ", " + "'\"\"'" + ")";
                    Cocos2dxJavascriptJavaBridge.evalString(jsString);
                }
            });
        }
    }

    public static void loadGifts(final int callbackId) {
        log.method();

        if (userFriendsEnabled) {
            // Same flow as loadPlayingFriends, but for the user's pending app requests, which the
            // script side treats as gifts.
            new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/apprequests", null, HttpMethod.GET, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    log.method();
                    log.d("response: " + response);

                    JSONObject object = response.getJSONObject();
                    final String responseJson = object == null ? "\"\"" : object.toString().replace("\\", "\\\\").replace("'", "\\'");
                    AppActivity.instance.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            String jsString = "Native.callback(" + callbackId + ", '" + responseJson + "')";
                            Cocos2dxJavascriptJavaBridge.evalString(jsString);
                        }
                    });
                }
            }).executeAsync();
        } else {
            AppActivity.instance.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    String jsString = "Native.callback(" + callbackId + ", " + "'\"\"'" + ")";
                    Cocos2dxJavascriptJavaBridge.evalString(jsString);
                }
            });
        }
    }

    public static void sendGifts(String userIds, int requestDialogCallbackId) {
        log.method();
        log.d("userIds: " + userIds);

        // userIds is a comma-separated id list split without trimming, e.g. "12,34" gives
        // recipients 12 and 34.
        List<String> recipients = new ArrayList<>(Arrays.asList(userIds.split(",")));
        final GameRequestContent content =
                new GameRequestContent.Builder()
                        .setMessage("Claim your gift credits!")
                        .setRecipients(recipients)
                        .build();

        // The id is stored before show so the dialog's success callback can find it; a second
        // dialog opened before the first finishes replaces it.
        FacebookManager.requestDialogCallbackId = requestDialogCallbackId;
        requestDialog.show(content);
    }

    public static void deleteGifts(String requestIds) {
        log.method();
        log.d("requestIds: " + requestIds);

        // Each comma-separated request id gets its own async Graph DELETE. Responses are only
        // logged and nothing is reported back to script code.
        List<String> ids = new ArrayList<>(Arrays.asList(requestIds.split(",")));
        for (String id : ids) {
            new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + id, null, HttpMethod.DELETE, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    log.method();
                    log.d("response: " + response);
                }
            }).executeAsync();
        }
    }

    /**
     * Expects JSON such as {"name":"spin","value":2.5,"params":{"bet":"10"}}, which logs event
     * "spin" with value 2.5 and a bundle bet=10. value defaults to 0 and params to null.
     */
    public static void trackEvent(String eventJson) {
        log.method();

        String name = null;
        double value = 0;
        Bundle params = null;

        // Whatever was parsed before an exception is kept. If name was read but params failed, the
        // event is still logged, possibly with an empty params bundle.
        try {
            JSONObject jsonObject = new JSONObject(eventJson);

            name = jsonObject.getString("name");
            log.d("name: " + name);

            if (jsonObject.has("value")) {
                value = jsonObject.getDouble("value");
                log.d("value: " + value);
            }

            if (jsonObject.has("params")) {
                params = new Bundle();
                JSONObject jsonParams = jsonObject.getJSONObject("params");
                Iterator<String> keys = jsonParams.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    params.putString(key, jsonParams.getString(key));
                }
                log.d("params: " + params.toString());
            }
        } catch (Exception e) {
            log.e("trackEvent exception: " + e.getMessage());
        }

        // Without a readable name nothing is logged.
        if (name != null) {
            logger.logEvent(name, value, params);
        }
    }

    public static void trackPurchase(int price) {
        log.method();
        log.d("price: " + price);

        // The integer price is logged as a whole-dollar amount in USD, e.g. 5 becomes 5 USD.
        logger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance("USD"));
    }

    public static void login(int callbackId) {
        log.method();

        // Stored before the login activity starts, so the LoginManager callback registered in
        // onCreate can answer this request.
        loginCallbackId = callbackId;
        List<String> permissionNeeds;
        if (userFriendsEnabled) {
            permissionNeeds = Arrays.asList("public_profile", "email", "user_friends");
        } else {
            permissionNeeds = Arrays.asList("public_profile", "email");
        }
        LoginManager.getInstance().logInWithReadPermissions(
                AppActivity.instance,
                permissionNeeds);
    }

    /**
     * Clears loggedIn at once rather than waiting for the token tracker to notice the removed
     * token.
     */
    public static void logout() {
        log.method();

        LoginManager.getInstance().logOut();
        loggedIn = false;
    }

    public static boolean getLoggedIn() {
        return loggedIn;
    }

    public static void showInviteDialog(int requestDialogCallbackId) {
        log.method();

        GameRequestContent content =
                new GameRequestContent.Builder()
                        .setTitle("Invite your Friends to play Real Vegas Slots Casino!")
                        .setMessage("I love this game and I think you will too!")
                        .setFilters(GameRequestContent.Filters.APP_NON_USERS).build();

        // Shares requestDialog and its success callback with sendGifts. The filter offers only
        // friends who do not use the app yet.
        FacebookManager.requestDialogCallbackId = requestDialogCallbackId;
        requestDialog.show(content);
    }
}
