/*
 * Bridges the game's JavaScript layer to Google Play in-app billing through IabHelper, for
 * consumable products. init must run first: it builds the product list and starts billing setup,
 * and once setup succeeds it registers a purchase-update receiver and queries inventory.
 * startPurchase remembers a JavaScript callback id and launches the purchase flow. The purchase,
 * consume and failure paths each end by calling Native.callback with that id on the Cocos2d-x GL
 * thread and then clearing it. Owned products found by inventory queries are consumed through the
 * same consume listener, and after onDestroy disposes the helper every listener sees null and
 * stops.
 */
package com.evvelio.realvegas3;

import android.content.Intent;
import android.content.IntentFilter;

import com.evvelio.realvegas3.IabHelper.IabBroadcastReceiver;
import com.evvelio.realvegas3.IabHelper.IabHelper;
import com.evvelio.realvegas3.IabHelper.IabResult;
import com.evvelio.realvegas3.IabHelper.Inventory;
import com.evvelio.realvegas3.IabHelper.Purchase;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManager implements IabBroadcastReceiver.IabBroadcastListener {

    /**
     * Set by init; startPurchase dereferences it, so calling startPurchase before init throws
     * NullPointerException.
     */
    static PurchaseManager instance;

    private static Log log = new Log("PurchaseManager");

    private IabHelper               iabHelper = null;
    private IabBroadcastReceiver    iabBroadcastReceiver = null;

    /**
     * Full SKUs, each the package name plus "." plus a short id; inventory queries consider only
     * these.
     */
    private ArrayList<String> productIds = null;

    /**
     * JavaScript callback id awaiting an answer; 0 means none is pending, and each id is answered
     * once before being reset to 0.
     */
    private int purchaseCallbackId = 0;

    static public void init(String webProductIds) {
        instance = new PurchaseManager();
        instance.init2(webProductIds);
    }

    static public void startPurchase(String productId, int callbackId) {
        instance.startPurchase2(productId, callbackId);
    }

    private void init2(String webProductIds) {
        log.method();
        log.d("webProductIds: " + webProductIds);

        productIds = new ArrayList<>();

        String packageName = AppActivity.instance.getPackageName();

        log.d("packageName: " + packageName);

        // With package name p, "coins1,coins2" gives p.coins1 and p.coins2, while an empty string
        // yields the single entry "p.".
        for (String productId : webProductIds.split(",")) {
            productIds.add(packageName + "." + productId);
        }

        log.d("productIds: " + productIds);

        // base64 encoded public key of the app
        iabHelper = new IabHelper(AppActivity.instance, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        // Setup completes asynchronously; on failure no receiver is registered and no inventory
        // query runs.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                log.method();

                if (!result.isSuccess()) {
                    log.e("problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (iabHelper == null) {
                    log.e("iabHelper is null");
                    return;
                }

                // Register for broadcast messages about updated purchases.
                // The receiver must be registered after IabHelper is setup,
                // but before the first inventory query.
                iabBroadcastReceiver = new IabBroadcastReceiver(PurchaseManager.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                AppActivity.instance.registerReceiver(iabBroadcastReceiver, broadcastFilter);

                log.d("setup successful");


                try {
                    // This first query lets owned but unconsumed products be consumed as soon as
                    // billing is ready.
                    iabHelper.queryInventoryAsync(queryInventoryFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e1) {
                    log.e("error querying inventory: another async operation in progress");
                }
            }
        });
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        log.method();
        // Returns false once the helper has been disposed; otherwise the helper decides whether
        // the result belongs to its purchase flow.
        return iabHelper != null && iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public void onDestroy() {
        log.method();

        if (iabBroadcastReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; swallowing it lets disposal still run.
            try {
                AppActivity.instance.unregisterReceiver(iabBroadcastReceiver);
            }
            catch (Exception e) {
                // nop

            }
        }

        if (iabHelper == null) {
            log.e("iabHelper is null");
            return;
        }

        // The listeners' null checks test this field, so callbacks that arrive after disposal stop
        // early.
        iabHelper.disposeWhenFinished();
        iabHelper = null;
    }

    // IabBroadcastReceiver.IabBroadcastListener
    public void receivedBroadcast() {
        log.method();

        if (iabHelper == null) {
            log.e("iabHelper is null");
            return;
        }

        try {
            // A purchase update prompts a fresh query so newly owned products are consumed; if the
            // helper is busy the call throws and is only logged.
            iabHelper.queryInventoryAsync(queryInventoryFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            log.e("error querying inventory: another async operation in progress");
        }
    }

    /**
     * Listener fields are initialised at construction, before init2 runs, so the setup callback
     * and later calls can pass them.
     */
    private IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            log.method();

            if (iabHelper == null) {
                log.e("iabHelper is null");
                return;
            }

            if (result.isFailure()) {
                log.d("failed to query inventory: " + result);
                return;
            }

            log.d("query inventory was successful");

            for (String productId : productIds) {
                Purchase purchase = inventory.getPurchase(productId);
                if (purchase == null) {
                    continue;
                }

                // Only purchases made with an empty developer payload, as startPurchase2 sends,
                // are consumed; others are left untouched.
                String developerPayload = purchase.getDeveloperPayload();
                if (!developerPayload.equals("")) {
                    continue;
                }

                try {
                    // The result goes to consumeFinishedListener, which answers JavaScript only if
                    // a purchase callback id is still pending.
                    iabHelper.consumeAsync(purchase, consumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    log.e("consumeAsync failed: another async operation in progress");
                }
            }

            log.d("initial inventory query finished");
        }
    };

    /**
     * Receives the purchase flow result. A null helper, a failed result or a non-empty payload
     * each report failure, and success moves on to consumption so the product can be bought again.
     */
    private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            log.method();

            log.d("result: " + result);
            log.d("purchase: " + purchase);

            if (iabHelper == null) {
                log.e("iabHelper is null");
                purchaseFailed();
                return;
            }

            if (result.isFailure()) {
                log.e("purchase error");
                purchaseFailed();
                return;
            }

            String developerPayload = purchase.getDeveloperPayload();
            if (!developerPayload.equals("")) {
                log.e("invalid developer payload");
                purchaseFailed();
                return;
            }

            log.d("purchase successful");
            log.d("consuming purchased item");

            try {
                iabHelper.consumeAsync(purchase, consumeFinishedListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                // When the helper is busy the item stays owned and unconsumed, and JavaScript
                // receives the failure form of the callback.
                purchaseFailed();
            }
        }
    };

    private IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            log.method();

            log.d("purchase: " + purchase);
            log.d("result: " + result);

            if (iabHelper == null) {
                log.e("iabHelper is null");
                purchaseFailed();
                return;
            }

            if (result.isFailure()) {
                log.e("error while consuming: " + result);
                purchaseFailed();
                return;
            } else {
                log.d("consumption successful. provisioning");
            }

            // SKU p.coins1 gives {"productId":"p.coins1"}, the full SKU rather than the short id
            // JavaScript passed in; a JSON error is only logged and leaves the object empty.
            JSONObject json = new JSONObject();

            try {
                json.put("productId", purchase.getSku());
            } catch (JSONException e) {
                log.e("json exception: " + e);
            }

            log.d("json: " + json);

            purchaseSucceeded(json.toString());
        }
    };

    private void startPurchase2(final String productId, int purchaseCallbackId) {
        log.method();
        log.d("productId: " + productId);
        log.d("callbackId: " + purchaseCallbackId);

        // A new call overwrites any id still pending, so only the latest caller is answered.
        this.purchaseCallbackId = purchaseCallbackId;

        // Holds the SKU, package name plus "." plus productId, matching the entries built in
        // init2.
        final String packageName = AppActivity.instance.getPackageName() + "." + productId;
        final int RC_REQUEST = 10001; // arbitrary number

        try {
            // The empty payload "" is what both listeners later require; 10001 is the request code
            // under which the flow's result reaches onActivityResult.
            iabHelper.launchPurchaseFlow(AppActivity.instance, packageName, RC_REQUEST,
                    purchaseFinishedListener, "");
        } catch (IabHelper.IabAsyncInProgressException e) {
            log.e("error launching purchase flow: another async operation in progress");

            // Sends the same failure answer as purchaseFailed, the id alone on the GL thread.
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                public void run() {
                    if (PurchaseManager.this.purchaseCallbackId > 0) {
                        Cocos2dxJavascriptJavaBridge.evalString("Native.callback(" + PurchaseManager.this.purchaseCallbackId + ")");
                        PurchaseManager.this.purchaseCallbackId = 0;
                    }
                }
            });

        }
    }

    /**
     * Answers the pending callback with only its id, e.g. Native.callback(7); the id is then
     * cleared, so a repeated failure sends nothing.
     */
    private void purchaseFailed() {
        // The id check and reset run on the Cocos2d-x GL thread, where the JavaScript bridge is
        // evaluated.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            public void run() {
                if (PurchaseManager.this.purchaseCallbackId > 0) {
                    Cocos2dxJavascriptJavaBridge.evalString("Native.callback(" + PurchaseManager.this.purchaseCallbackId + ")");
                    PurchaseManager.this.purchaseCallbackId = 0;
                }
            }
        });
    }

    /**
     * Sends the id plus the JSON inside single quotes, e.g. Native.callback(7,
     * '{"productId":"p.coins1"}'); the JSON is inserted as is, so it must contain no single quote.
     */
    private void purchaseSucceeded(final String json) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            public void run() {
                if (PurchaseManager.this.purchaseCallbackId > 0) {
                    Cocos2dxJavascriptJavaBridge.evalString("Native.callback(" + PurchaseManager.this.purchaseCallbackId + ", '" + json + "')");
                    PurchaseManager.this.purchaseCallbackId = 0;
                }
            }
        });
    }
}
