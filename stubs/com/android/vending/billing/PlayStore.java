// Stand-in for the Play Store's billing service behind IInAppBillingService. It answers unpaid:
// billing is supported, nothing is owned, and the purchase screen of a buy intent answers "user
// cancelled". Only a test's own call to payFor(sku) makes that product's purchases paid: the screen
// then answers OK with the purchase data signed by this stand-in's own key, and the product stays
// owned until it is consumed.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class PlayStore extends IInAppBillingService.Stub {

    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ERROR = 6;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final Set<String> paidSkus = Collections.synchronizedSet(new HashSet<String>());
    // purchase token -> { sku, package name, purchase data, signature }
    private static final Map<String, String[]> owned = Collections.synchronizedMap(new LinkedHashMap<String, String[]>());
    private static KeyPair keyPair;

    private final Context context;

    public PlayStore(Context context) {
        this.context = context;
    }

    /** A test's own call: purchases of this product are paid from now on. */
    public static void payFor(String sku) {
        paidSkus.add(sku);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // The package name is ignored and only "inapp" is supported; Google Play's version 3
        // billing also supports "subs".
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent screen = new Intent(context, PurchaseScreen.class)
                .putExtra("packageName", packageName)
                .putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        synchronized (owned) {
            for (String[] purchase : owned.values()) {
                if (purchase[1].equals(packageName)) {
                    skus.add(purchase[0]);
                    data.add(purchase[2]);
                    signatures.add(purchase[3]);
                }
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    /**
     * Signs with a key pair made in this process, not the app's Google Play key, so an app that
     * checks against its own public key rejects it.
     */
    private static synchronized String sign(String data) throws Exception {
        if (keyPair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        }
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    /** The purchase screen: it answers at once, as the user's choice the stand-in allows. */
    public static class PurchaseScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String sku = getIntent().getStringExtra("sku");
            Intent answer = new Intent();
            if (!paidSkus.contains(sku)) {
                answer.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
                setResult(RESULT_CANCELED, answer);
            } else {
                try {
                    String token = UUID.randomUUID().toString();
                    String packageName = getIntent().getStringExtra("packageName");
                    String data = new JSONObject()
                            .put("orderId", "GPA." + token)
                            .put("packageName", packageName)
                            .put("productId", sku)
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0)
                            .put("developerPayload", getIntent().getStringExtra("developerPayload"))
                            .put("purchaseToken", token)
                            .toString();
                    String signature = sign(data);
                    owned.put(token, new String[] {sku, packageName, data, signature});
                    answer.putExtra("RESPONSE_CODE", PlayStore.RESULT_OK);
                    answer.putExtra("INAPP_PURCHASE_DATA", data);
                    answer.putExtra("INAPP_DATA_SIGNATURE", signature);
                    setResult(Activity.RESULT_OK, answer);
                } catch (Exception e) {
                    answer.putExtra("RESPONSE_CODE", RESULT_ERROR);
                    setResult(Activity.RESULT_OK, answer);
                }
            }
            finish();
        }
    }
}
