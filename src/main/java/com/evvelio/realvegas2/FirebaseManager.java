/*
 * Bridges the Cocos2d-x JavaScript layer to Firebase Realtime Database, Analytics and instance-ID
 * tokens through static methods. onCreate must run first to set up the shared analytics, database,
 * Gson and listener-map fields. Database work is posted to the UI thread. Results are turned into
 * JSON text and sent back on the GL thread by evaluating Native.callback(id, ...) in JavaScript,
 * where id is the number the caller passed in. A per-key map holds live value listeners so they
 * can be replaced or removed, and the guest id is kept in SharedPreferences.
 */
package com.evvelio.realvegas2;

import android.content.Context;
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
     * Live value listeners by database path, holding at most one per key; after onCreate it is
     * only read and written inside UI-thread runnables.
     */
    private static Map<String, ValueEventListener> startedValueListeners;
    private static Gson gson;

    /**
     * Must run after AppActivity.instance is set and before any database method, since those use
     * db and startedValueListeners without null checks.
     */
    public static void onCreate() {
        log.method();

        analytics = FirebaseAnalytics.getInstance(AppActivity.instance);
        db = FirebaseDatabase.getInstance();
        startedValueListeners = new HashMap<>();
        gson = new Gson();
    }

    // realtime db callbacks ----------------------------------------------------------

    private static String dataSnapshotToJsonString(DataSnapshot dataSnapshot) {
        log.method();

        // A missing node becomes an empty string, which Gson writes as the two-character JSON text
        // "" rather than nothing; a stored number 5 gives 5 and a map gives a JSON object.
        Object value = dataSnapshot.exists() ? dataSnapshot.getValue() : "";
        log.d("value: " + value);

        String jsonString =  gson.toJson(value);
        log.d("jsonString: " + jsonString);

        return jsonString;
    }

    /**
     * One-shot read whose listener is dropped after its first result, so JavaScript gets one
     * Native.callback for callbackId: the JSON on success, or an empty string on cancellation.
     */
    public static void loadValue(final String key, final int callbackId) {
        log.method();
        log.d("key: " + key);
        log.d("callbackId: " + callbackId);

        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DatabaseReference ref = db.getReference(key);
                ref.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        log.method();
                        log.d("dataSnapshot: " + dataSnapshot);

                        final String jsonString = FirebaseManager.dataSnapshotToJsonString(dataSnapshot);
                        AppActivity.instance.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                // Backslashes are doubled so the single-quoted JavaScript literal
                                // decodes back to the original JSON; JSON text containing
                                // backslash-n appears as two backslashes and n in the evaluated
                                // source and is read back as backslash-n.
                                Cocos2dxJavascriptJavaBridge.evalString("Native.callback(" + callbackId + ", '" + jsonString.replace("\\", "\\\\") + "')");
                            }
                        });

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        log.e("ref onCancelled: " + databaseError);
                        AppActivity.instance.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString("Native.callback(" + callbackId + ", '')");
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Variant with no completion callback: id 0 is never reported because only positive ids are.
     */
    public static void setValue(String key, String valueString, String type) {
        setValue(key, valueString, type, 0);
    }

    public static void setValue(final String key, final String valueString, final String type, final int callbackId) {
        log.method();
        log.d("key: " + key);
        log.d("value: " + valueString);
        log.d("type: " + type);
        log.d("callbackId: " + callbackId);

        // Converts the text to the Java type named by type before writing; ("42", "int") stores
        // the number 42, while ("42", "string") stores the text. A non-numeric value with int or
        // double throws NumberFormatException from valueOf before anything is posted.
        Object typedValue = valueString;

        if (type.equals("int")) {
            typedValue = Integer.valueOf(valueString);
        } else if (type.equals("double")) {
            typedValue = Double.valueOf(valueString);
        } else if (type.equals("boolean")) {
            typedValue = Boolean.valueOf(valueString);
        } else if (type.equals("string")) {
            // keep the raw string
        } else if (type.equals("object")) {
            // Parses a JSON object into a map, so the database stores nested children instead of
            // one string.
            typedValue = gson.fromJson(valueString, new TypeToken<HashMap<String,Object>>(){}.getType());
        } else if (type.equals("undefined")) {
            // Writing null removes the value at this path in the Realtime Database.
            typedValue = null;
        } else {
            // Unknown type names write nothing and never fire the callback, even when callbackId
            // is positive.
            log.e("type not handled");
            return;
        }

        final Object finalValue = typedValue;

        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DatabaseReference ref = db.getReference(key);
                ref.setValue(finalValue, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        log.method();

                        // The callback fires after completion whether or not the write failed; the
                        // error only reaches the log, and JavaScript gets no argument either way.
                        if (databaseError != null) log.e("setValue error: " + databaseError.getMessage());
                        if (callbackId > 0) AppActivity.instance.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString("Native.callback(" + callbackId + ")");
                            }
                        });
                    }
                });
            }
        });
    }

    public static void setServerTimestampValue(String key) {
        setServerTimestampValue(key, 0);
    }

    /**
     * Same flow as setValue, but the value is ServerValue.TIMESTAMP, which the database server
     * replaces with its own time in milliseconds when it applies the write.
     */
    public static void setServerTimestampValue(final String key, final int callbackId) {
        log.method();
        log.d("key: " + key);
        log.d("callbackId: " + callbackId);

        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DatabaseReference ref = db.getReference(key);
                ref.setValue(ServerValue.TIMESTAMP, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        log.method();

                        if (databaseError != null) log.e("setServerTimestampValue error: " + databaseError.getMessage());
                        if (callbackId > 0) AppActivity.instance.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString("Native.callback(" + callbackId + ")");
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Keeps a continuous listener. JavaScript gets Native.callback for callbackId with the current
     * value first, then again on each change, until stopValueListener runs or a new start is made
     * for the same key.
     */
    public static void startValueListener(final String key, final int callbackId) {
        log.method();
        log.d("key: " + key);

        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DatabaseReference ref = db.getReference(key);

                ValueEventListener valueEventListener = ref.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        log.method();

                        final String jsonString = FirebaseManager.dataSnapshotToJsonString(dataSnapshot);

                        AppActivity.instance.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString("Native.callback(" + callbackId + ", '" + jsonString.replace("\\", "\\\\") + "')");
                            }
                        });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // Cancellation is only logged; no callback reaches JavaScript.
                        log.e("onCancelled: " + databaseError.getMessage());
                    }
                });

                // The new listener is attached before the old one is removed, so a second start on
                // the same key swaps listeners without leaving two active, and the old callback id
                // stops receiving updates.
                ValueEventListener previous = startedValueListeners.put(key, valueEventListener);
                if (previous != null) ref.removeEventListener(previous);
            }
        });
    }

    public static void stopValueListener(final String key) {
        log.method();
        log.d("key: " + key);

        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DatabaseReference ref = db.getReference(key);
                // Does nothing when no listener was started for the key; the map entry is dropped
                // so a later start begins clean.
                ValueEventListener valueEventListener = startedValueListeners.get(key);
                if (valueEventListener != null) {
                    ref.removeEventListener(valueEventListener);
                    startedValueListeners.remove(key);
                }
            }
        });
    }

    /**
     * Queues a server-side write of the server timestamp to this path, which the database runs
     * when this client's connection drops.
     */
    public static void startOnDisconnectListener(final String key) {
        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DatabaseReference ref = db.getReference(key);
                ref.onDisconnect().setValue(ServerValue.TIMESTAMP);
            }
        });
    }

    /**
     * Cancels the on-disconnect writes queued at this path, so a later disconnect no longer stamps
     * it.
     */
    public static void stopOnDisconnectListener(final String key) {
        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DatabaseReference ref = db.getReference(key);
                ref.onDisconnect().cancel();
            }
        });
    }

    // auth callbacks ----------------------------------------------------------

    public static String getGuestUserId() {
        // Returns a stable id in three steps: an id from the default preferences, else one moved
        // over from the activity's private preferences, else a new one. commit writes
        // synchronously, so the id is on disk before it is returned.
        log.method();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppActivity.instance);
        String guestUserId = sharedPreferences.getString("guestUserId", null);
        log.d("guestUserId: " + guestUserId);
        if (guestUserId != null) return guestUserId;

        // migrate an id stored in the activity's own preferences
        SharedPreferences oldPreferences = AppActivity.instance.getPreferences(Context.MODE_PRIVATE);
        String oldGuestUserId = oldPreferences.getString("guestUserId", null);
        log.d("guestUserId(old): " + oldGuestUserId);
        if (oldGuestUserId != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("guestUserId", oldGuestUserId);
            editor.commit();
            return oldGuestUserId;
        }

        // nextInt(900) yields 0..899, so adding 100 always gives three digits, 100..999, appended
        // to the timestamp text; a timestamp of 1234 and a draw of 56 give "1234156".
        int random = new Random().nextInt(900) + 100;
        guestUserId = Utils.getTimestamp() + String.valueOf(random);

        log.d("guestUserId: " + guestUserId);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("guestUserId", guestUserId);
        editor.commit();

        return guestUserId;
    }

    // instance id callbacks ----------------------------------------------------------

    public static String getDeviceToken() {
        // A null token becomes an empty string, so JavaScript always receives a string.
        String deviceToken = FirebaseInstanceId.getInstance().getToken();
        if (deviceToken != null) return deviceToken;
        else return "";
    }

    public static void onDeviceTokenUpdated() {
        log.method();

        // With no activity instance nothing is sent to JavaScript.
        if (AppActivity.instance == null) return;

        AppActivity.instance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // The JavaScript guard skips the call when the script-side FirebaseManager object
                // is not defined.
                Cocos2dxJavascriptJavaBridge.evalString("if (window.FirebaseManager) FirebaseManager.onDeviceTokenUpdated()");
            }
        });
    }

    // analytics event callbacks --------------------------------------------------------------

    public static void trackEvent(String name) {
        log.method();
        log.d("name: " + name);

        // Creates the analytics instance lazily, since the messaging service also calls this and
        // onCreate may not have run; with no activity the event is dropped.
        if (analytics == null) {
            if (AppActivity.instance == null) return;
            analytics = FirebaseAnalytics.getInstance(AppActivity.instance);
        }

        analytics.logEvent(name, null);
    }

    public static void trackLevelUp(int newLevel) {
        log.method();
        log.d("level: " + newLevel);

        Bundle params = new Bundle();
        params.putInt("level", newLevel);

        analytics.logEvent("level_up", params);
    }

    public static void trackInterstitialAppeared(String provider, String placement) {
        log.method();
        log.d("provider: " + provider);
        log.d("placement: " + placement);

        Bundle params = new Bundle();
        params.putString("provider", provider);
        params.putString("placement", placement);

        analytics.logEvent("interstitial_appeared", params);
    }

    public static void trackInterstitialClicked(String provider, String placement) {
        log.method();
        log.d("provider: " + provider);
        log.d("placement: " + placement);

        Bundle params = new Bundle();
        params.putString("provider", provider);
        params.putString("placement", placement);

        analytics.logEvent("interstitial_clicked", params);
    }

    public static void trackPurchase(String productId, int price, String stringParams) {
        log.method();
        log.d("productId: " + productId);
        log.d("price: " + price);
        log.d("jsonString: " + stringParams);

        Bundle params = new Bundle();
        params.putString("productId", productId);
        params.putInt("value", price);

        // getString throws on bad JSON or a missing key. The exception is only logged, so the
        // event is still sent with productId and value, plus sceneName if it was read before the
        // failure.
        try {
            JSONObject jsonParams = new JSONObject(stringParams);

            String sceneName = jsonParams.getString("sceneName");
            params.putString("sceneName", sceneName);

            String popupName = jsonParams.getString("popupName");
            params.putString("popupName", popupName);
        } catch (JSONException e) {
            log.e("trackPurchase exception: " + e.getMessage());
        }

        log.d("bundle:");
        // Only logs each bundle entry; it does not change what is sent.
        for (String key : params.keySet()) {
            log.d(key + " = " + params.get(key));
        }

        analytics.logEvent("in_app_purchase2", params);
    }
}
