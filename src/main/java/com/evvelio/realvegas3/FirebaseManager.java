/*
 * Exposes Firebase Realtime Database reads, writes, live listeners and disconnect hooks, plus
 * Analytics events, a persistent guest id and the messaging token, to the game's script layer.
 * Database work is posted to the UI thread, and each result is posted back to the GL thread as
 * "Native.callback(id, 'json')". onCreate must run first to set analytics, db, the listener map
 * and the Gson instance. startedValueListeners holds at most one live listener per key, so a later
 * stop call can detach it. The map is only touched inside UI-thread runnables.
 */
package com.evvelio.realvegas3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseManager {

    private static Log log = new Log("FirebaseManager");

    private static FirebaseAnalytics analytics;
    private static FirebaseDatabase db;
    /**
     * Key is the database path and value is the listener attached there by startValueListener.
     */
    private static Map<String, ValueEventListener> startedValueListeners;
    private static Gson gson;

    public static void onCreate() {
        log.method();

        analytics = FirebaseAnalytics.getInstance(AppActivity.instance);
        db = FirebaseDatabase.getInstance();
        startedValueListeners = new HashMap<>();

        gson = new Gson();
    }

    /**
     * A missing node is serialized from "" and so becomes the JSON text "" (with quotes). Existing
     * values go through Gson, e.g. a map {coins=5} becomes {"coins":5}.
     */
    private static String dataSnapshotToJsonString(DataSnapshot dataSnapshot) {
        log.method();

        Object value = "";
        if (dataSnapshot.exists()) {
            value = dataSnapshot.getValue();
        }
        log.d("value: " + value);

        String jsonString = gson.toJson(value);
        log.d("jsonString: " + jsonString);

        return jsonString;
    }

    /**
     * Reads the node once. On success the callback gets the value's JSON; on cancellation it gets
     * an empty JS string '', unlike a missing node, which gives '""'.
     */
    public static void loadValue(final String key, final int callbackId) {
        log.method();
        log.d("key: " + key);
        log.d("callbackId: " + callbackId);

        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                db.getReference(key).addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
                                log.method();
                                log.d("dataSnapshot: " + dataSnapshot);

                                final String jsonString = dataSnapshotToJsonString(dataSnapshot);

                                AppActivity.instance.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only backslashes are escaped before the JSON is wrapped
                                        // in single quotes.
                                        String jsString = "Native.callback(" + callbackId + ", " + "'" + jsonString.replace("\\", "\\\\") + "'" + ")";
                                        Cocos2dxJavascriptJavaBridge.evalString(jsString);
                                    }
                                });
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                log.e("ref onCancelled: " + databaseError);

                                AppActivity.instance.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String jsString = "Native.callback(" + callbackId + ", '')";
                                        Cocos2dxJavascriptJavaBridge.evalString(jsString);
                                    }
                                });
                            }
                        });
            }
        });
    }

    /**
     * Writes without notifying script code; callbackId 0 skips the completion callback.
     */
    public static void setValue(String key, String value, String type) {
        setValue(key, value, type, 0);
    }

    /**
     * type selects how the string is converted before writing: "int" with "7" gives Integer 7,
     * "object" parses JSON into a HashMap, and "undefined" writes null, which removes the node.
     * Unknown types log an error and return without writing or calling back.
     */
    public static void setValue(final String key, String value, String type, final int callbackId) {
        log.method();
        log.d("key: " + key);
        log.d("value: " + value);
        log.d("type: " + type);
        log.d("callbackId: " + callbackId);

        Object typedValue = null;

        if (type.equals("int")) {
            typedValue = Integer.valueOf(value);
        } else if (type.equals("double")) {
            typedValue = Double.valueOf(value);
        } else if (type.equals("boolean")) {
            typedValue = Boolean.valueOf(value);
        } else if (type.equals("string")) {
            typedValue = value;
        } else if (type.equals("object")) {
            typedValue = gson.fromJson(value, new TypeToken<HashMap<String, Object>>() {}.getType());
        } else if (type.equals("undefined")) {
            typedValue = null;
        } else {
            log.e("type not handled");
            return;
        }

        final Object finalValue = typedValue;
        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                db.getReference(key).setValue(finalValue, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        log.method();
                        if (databaseError != null) {
                            log.e("setValue error: " + databaseError.getMessage());
                        }
                        // The callback takes no arguments and fires after completion whether or
                        // not the write failed.
                        if (callbackId > 0) {
                            AppActivity.instance.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    String jsString = "Native.callback(" + callbackId + ")";
                                    Cocos2dxJavascriptJavaBridge.evalString(jsString);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Writes the server timestamp without notifying script code.
     */
    public static void setServerTimestampValue(String key) {
        setServerTimestampValue(key, 0);
    }

    /**
     * ServerValue.TIMESTAMP is a placeholder the database server replaces with its own time in
     * milliseconds, so clients with wrong clocks still agree.
     */
    public static void setServerTimestampValue(final String key, final int callbackId) {
        log.method();
        log.d("key: " + key);
        log.d("callbackId: " + callbackId);

        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                db.getReference(key).setValue(ServerValue.TIMESTAMP, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        log.method();
                        if (databaseError != null) {
                            log.e("setServerTimestampValue error: " + databaseError.getMessage());
                        }
                        if (callbackId > 0) {
                            AppActivity.instance.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    String jsString = "Native.callback(" + callbackId + ")";
                                    Cocos2dxJavascriptJavaBridge.evalString(jsString);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Attaches a persistent listener that reports the current value at once and again after every
     * change, each time to the same callbackId. Cancellation is only logged.
     */
    public static void startValueListener(final String key, final int callbackId) {
        log.method();
        log.d("key: " + key);

        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DatabaseReference reference = db.getReference(key);
                ValueEventListener listener = reference.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        log.method();

                        final String dataJson = dataSnapshotToJsonString(dataSnapshot);

                        AppActivity.instance.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                String jsString = "Native.callback(" + callbackId + ", " + "'" + dataJson.replace("\\", "\\\\") + "'" + ")";
                                Cocos2dxJavascriptJavaBridge.evalString(jsString);
                            }
                        });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        log.e("onCancelled: " + databaseError.getMessage());
                    }
                });

                // Starting again on the same key attaches the new listener first, then detaches
                // the one it replaces, so only one listener per key stays registered.
                ValueEventListener previous = startedValueListeners.put(key, listener);
                if (previous != null) {
                    reference.removeEventListener(previous);
                }
            }
        });
    }

    /**
     * Does nothing if no listener was started for key.
     */
    public static void stopValueListener(final String key) {
        log.method();
        log.d("key: " + key);

        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DatabaseReference reference = db.getReference(key);
                ValueEventListener listener = startedValueListeners.get(key);
                if (listener != null) {
                    reference.removeEventListener(listener);
                    startedValueListeners.remove(key);
                }
            }
        });
    }

    /**
     * Registers a server-side write of the server timestamp at key, applied when this client's
     * connection drops. It can serve as a last-seen marker.
     */
    public static void startOnDisconnectListener(final String key) {
        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DatabaseReference reference = db.getReference(key);
                reference.onDisconnect().setValue(ServerValue.TIMESTAMP);
            }
        });
    }

    /**
     * Cancels pending disconnect writes queued at this exact path.
     */
    public static void stopOnDisconnectListener(final String key) {
        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DatabaseReference reference = db.getReference(key);
                reference.onDisconnect().cancel();
            }
        });
    }

    /**
     * Returns a stable guest id. It looks first in the default preferences, then in the activity's
     * private preferences, copying a value found there into the default ones. Only if neither has
     * one does it create and save a new id.
     */
    public static String getGuestUserId() {
        log.method();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppActivity.instance);
        String guestUserId = preferences.getString("guestUserId", null);
        log.d("guestUserId: " + guestUserId);
        if (guestUserId != null) {
            return guestUserId;
        }

        SharedPreferences oldPreferences = AppActivity.instance.getPreferences(AppActivity.MODE_PRIVATE);
        String oldGuestUserId = oldPreferences.getString("guestUserId", null);
        log.d("guestUserId(old): " + oldGuestUserId);
        if (oldGuestUserId != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("guestUserId", oldGuestUserId);
            editor.commit();

            return oldGuestUserId;
        }

        // nextInt(900) + 100 is always 100 to 999, so the id is the timestamp string followed by
        // exactly three digits, e.g. random 482 is appended as "482".
        int random = new Random().nextInt(900) + 100;
        guestUserId = Utils.getTimestamp() + String.valueOf(random);
        log.d("guestUserId: " + guestUserId);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("guestUserId", guestUserId);
        editor.commit();

        return guestUserId;
    }

    /**
     * A token that is not yet available is returned as "" instead of null.
     */
    public static String getDeviceToken() {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            return token;
        }

        return "";
    }

    /**
     * It can be called from the token service before any activity exists, so it returns early
     * then. The JS guard avoids an error if the script-side FirebaseManager is not loaded yet.
     */
    public static void onDeviceTokenUpdated() {
        log.method();

        if (AppActivity.instance == null) {
            return;
        }

        AppActivity.instance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                String jsString = "if (window.FirebaseManager) FirebaseManager.onDeviceTokenUpdated()";
                Cocos2dxJavascriptJavaBridge.evalString(jsString);
            }
        });
    }

    /**
     * Unlike the other track methods, this creates the analytics instance on demand if onCreate
     * has not run yet. If there is no activity, the event is dropped.
     */
    public static void trackEvent(String name) {
        log.method();
        log.d("name: " + name);

        if (analytics == null) {
            if (AppActivity.instance == null ) {
                return;
            }

            analytics = FirebaseAnalytics.getInstance(AppActivity.instance);
        }
        analytics.logEvent(name, null);
    }

    public static void trackLevelUp(int level) {
        log.method();
        log.d("level: " + level);

        Bundle bundle = new Bundle();
        bundle.putInt(FirebaseAnalytics.Param.LEVEL, level);
        analytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);
    }

    public static void trackInterstitialAppeared(String providerName, String placement) {
        log.method();
        log.d("provider: " + providerName);
        log.d("placement: " + placement);

        Bundle bundle = new Bundle();
        bundle.putString("provider", providerName);
        bundle.putString("placement", placement);
        analytics.logEvent("interstitial_appeared", bundle);
    }

    public static void trackInterstitialClicked(String providerName, String placement) {
        log.method();
        log.d("provider: " + providerName);
        log.d("placement: " + placement);

        Bundle bundle = new Bundle();
        bundle.putString("provider", providerName);
        bundle.putString("placement", placement);
        analytics.logEvent("interstitial_clicked", bundle);
    }

    /**
     * extraDataJson should hold sceneName and popupName. Fields read before a parse error are
     * kept, e.g. {"sceneName":"Lobby"} adds sceneName, skips popupName, and still logs productId
     * and value.
     */
    public static void trackPurchase(String productId, int price, String extraDataJson) {
        log.method();
        log.d("productId: " + productId);
        log.d("price: " + price);
        log.d("jsonString: " + extraDataJson);

        Bundle bundle = new Bundle();
        bundle.putString("productId", productId);
        bundle.putInt("value", price);

        try {
            JSONObject jsonObject = new JSONObject(extraDataJson);

            String sceneName = jsonObject.getString("sceneName");
            bundle.putString("sceneName", sceneName);

            String popupName = jsonObject.getString("popupName");
            bundle.putString("popupName", popupName);
        } catch (JSONException e) {
            log.e("trackPurchase exception: " + e.getMessage());
        }

        log.d("bundle:");
        for (String key : bundle.keySet()) {
            log.d(key + " = " + bundle.get(key));
        }

        analytics.logEvent("in_app_purchase2", bundle);
    }
}
