/*
 * Runs Google Play in-app billing for consumable products through IabHelper and reports results to
 * JavaScript. init builds full product ids and starts setup. Once setup succeeds, it registers for
 * purchase-update broadcasts and queries inventory, consuming owned items. startPurchase launches
 * the purchase flow: success leads to consumption and then Native.callback(id, json) on the GL
 * thread, while each failure path sends Native.callback(id) with no data. The pending callback id
 * is shared state, reported at most once and then reset to 0; init must run before startPurchase.
 */
package com.evvelio.realvegas2;

import android.content.Intent;
import android.content.IntentFilter;

import com.evvelio.realvegas2.IabHelper.IabBroadcastReceiver;
import com.evvelio.realvegas2.IabHelper.IabHelper;
import com.evvelio.realvegas2.IabHelper.IabResult;
import com.evvelio.realvegas2.IabHelper.Inventory;
import com.evvelio.realvegas2.IabHelper.Purchase;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManager implements IabBroadcastReceiver.IabBroadcastListener {

    private static Log log = new Log("PurchaseManager");
    /**
     * Set by init; startPurchase dereferences it, so calling that first throws
     * NullPointerException.
     */
    static PurchaseManager instance;
    private IabHelper iabHelper = null;
    private IabBroadcastReceiver iabBroadcastReceiver = null;
    private ArrayList<String> productIds = null;
    /**
     * Callback id of the purchase in progress; 0 means none, and a result arriving then is not
     * reported.
     */
    private int purchaseCallbackId = 0;

    public static void init(String ids) {
        instance = new PurchaseManager();
        instance.init2(ids);
    }

    public static void startPurchase(String productId, int purchaseCallbackId) {
        instance.startPurchase2(productId, purchaseCallbackId);
    }

    /**
     * Called when a purchase flow finishes.
     */
    private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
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

            // Purchases are launched with an empty payload, so any other payload fails the
            // purchase.
            if (!purchase.getDeveloperPayload().equals("")) {
                /* Verify the developer payload; this must be the reference string which was initially used*/
                log.e("invalid developer payload");
                purchaseFailed();
                return;
            }

            log.d("purchase successful");

            log.d("consuming purchased item");

            try {
                // The item is consumed right after purchase so it can be bought again;
                // JavaScript's callback waits until consumption finishes.
                iabHelper.consumeAsync(purchase, consumeFinishedListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                purchaseFailed();
            }
        }
    };

    // reports the consumed product id back to js
    private IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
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
            }

            log.d("consumption successful. provisioning");

            JSONObject json = new JSONObject();

            try {
                // The reported id is the package-prefixed form built in startPurchase2, e.g.
                // com.example.app.coins, not the short id JavaScript passed.
                json.put("productId", purchase.getSku());
            } catch (JSONException e) {
                log.e("json exception: " + e);
            }

            log.d("json: " + json);

            // Also reached when a consumption started by the inventory query finishes; with no
            // purchase pending, purchaseSucceeded drops the result.
            purchaseSucceeded(json.toString());
        }
    };

    private IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener
            = new IabHelper.QueryInventoryFinishedListener() {

        @Override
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

            // consume owned items whose developer payload is empty
            for (String productId : productIds) {
                Purchase purchase = inventory.getPurchase(productId);
                if (purchase != null && purchase.getDeveloperPayload().equals("")) {
                    try {
                        // Leftover items go through the same consume listener as a fresh purchase.
                        iabHelper.consumeAsync(purchase, consumeFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        log.e("consumeAsync failed: another async operation in progress");
                    }
                }
            }

            log.d("initial inventory query finished");
        }
    };

    private void init2(String ids) {
        log.method();
        log.d("webProductIds: " + ids);

        productIds = new ArrayList<>();

        String packageName = AppActivity.instance.getPackageName();
        log.d("packageName: " + packageName);

        // Ids are split on commas without trimming; with package com.example.app, "coins1,coins2"
        // gives com.example.app.coins1 and com.example.app.coins2.
        String webProductIds[] = ids.split(",");

        for (String webProductId : webProductIds) {
            String productId = packageName + "." + webProductId;
            productIds.add(productId);
        }

        log.d("productIds: " + productIds);

        iabHelper = new IabHelper(AppActivity.instance,
                "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                log.method();

                if (!result.isSuccess()) {
                    log.e("problem setting up in-app billing: " + result);
                    return;
                }

                // Returns early if onDestroy has already cleared the helper.
                if (iabHelper == null) {
                    log.e("iabHelper is null");
                    return;
                }

                // Registered only after successful setup; onDestroy unregisters it.
                iabBroadcastReceiver = new IabBroadcastReceiver(PurchaseManager.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                AppActivity.instance.registerReceiver(iabBroadcastReceiver, broadcastFilter);

                log.d("setup successful");

                // retrieve purchased items which haven't been consumed yet.
                try {
                    iabHelper.queryInventoryAsync(queryInventoryFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    log.e("error querying inventory: another async operation in progress");
                }
            }
        });
    }

    /**
     * Returns true only when the billing helper exists and handled the activity result; otherwise
     * false.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        log.method();

        // Pass on the activity result to the helper for handling
        if (iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            return false;
        } else {
            return true;
        }
    }

    public void onDestroy() {
        log.method();

        if (iabBroadcastReceiver != null) {
            try {
                // Any exception from unregistering is ignored so the helper is still disposed.
                AppActivity.instance.unregisterReceiver(iabBroadcastReceiver);
            } catch (Exception e) {
                // do nothing
            }
        }

        if (iabHelper == null) {
            log.e("iabHelper is null");
            return;
        }
        // Clearing the field makes listeners that fire later return early on their null checks.
        iabHelper.disposeWhenFinished();
        iabHelper = null;
    }

    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        log.method();

        if (iabHelper == null) {
            log.e("iabHelper is null");
            return;
        }

        try {
            // Re-queries inventory when Play reports changed purchases, so newly owned items get
            // consumed.
            iabHelper.queryInventoryAsync(queryInventoryFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            log.e("error querying inventory: another async operation in progress");
        }
    }

    private void startPurchase2(String productId, int callbackId) {
        log.method();
        log.d("productId: " + productId);
        log.d("callbackId: " + callbackId);

        // Stored before launching so every result path reports to it; a newer purchase overwrites
        // an older id not yet reported.
        this.purchaseCallbackId = callbackId;

        productId = AppActivity.instance.getPackageName() + "." + productId;

        try {
            // 10001 is the request code of the result that onActivityResult passes on to
            // handleActivityResult; the empty string is the payload that purchaseFinishedListener
            // checks.
            iabHelper.launchPurchaseFlow(AppActivity.instance, productId, 10001, purchaseFinishedListener, "");
        } catch (IabHelper.IabAsyncInProgressException e) {
            log.e("error launching purchase flow: another async operation in progress");

            // When another billing operation is running, the caller still gets a callback with no
            // data, so JavaScript is not left waiting.
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    if (purchaseCallbackId > 0) {
                        Cocos2dxJavascriptJavaBridge.evalString("Native.callback(" + purchaseCallbackId + ")");
                        purchaseCallbackId = 0;
                    }
                }
            });
        }
    }

    /**
     * Failure callbacks carry no second argument, which is how JavaScript tells them apart from
     * success.
     */
    private void purchaseFailed() {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (purchaseCallbackId > 0) {
                    Cocos2dxJavascriptJavaBridge.evalString("Native.callback(" + purchaseCallbackId + ")");
                    purchaseCallbackId = 0;
                }
            }
        });
    }

    private void purchaseSucceeded(final String json) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (purchaseCallbackId > 0) {
                    // Runs on the GL thread and clears the id afterwards, so a purchase is
                    // reported at most once.
                    Cocos2dxJavascriptJavaBridge.evalString("Native.callback(" + purchaseCallbackId + ", '" + json + "')");
                    purchaseCallbackId = 0;
                }
            }
        });
    }
}
