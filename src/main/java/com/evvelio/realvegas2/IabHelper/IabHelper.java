/*
 * Runs every billing call against the bound billing service. startSetup binds the service and sets
 * mSetupDone once in-app billing is confirmed, and every later operation checks notReady first.
 * Each operation is bracketed by flagStartAsync and flagEndAsync, which guard the shared
 * mAsyncInProgress flag. A purchase holds that flag from launchPurchaseFlow until
 * handleActivityResult takes the result, while inventory and consume calls do their remote work on
 * the calling thread and only post the listener. A dispose requested during an operation waits
 * until flagEndAsync, and both purchase results and owned purchases pass verifyPurchase before
 * they become Purchase objects.
 */
package com.evvelio.realvegas2.IabHelper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * In-app billing (version 3) through the Play Store's billing service: setup, inventory query,
 * purchase flow and consumption. Only one asynchronous operation runs at a time; every listener
 * is called on the main thread. Each purchase must carry a signature that verifies against the
 * app's base64 public key, or it fails.
 */
public class IabHelper {

    /**
     * Codes from the billing service: 0 is success and 3 means billing is unavailable; the helper
     * reuses 3 for its own setup and not-ready failures.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Negative codes mark failures the helper found itself rather than ones the service reported.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    public static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Billing API version passed on every service call.
     */
    private static final int API_VERSION = 3;

    Context mContext;
    String mSignatureBase64;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * mSetupDone is true only after the service confirmed in-app support; mDisposed stops late
     * setup and listener calls after dispose.
     */
    boolean mSetupDone = false;
    boolean mDisposed = false;
    /**
     * mDisposeAfterAsync puts off dispose until the running operation ends; mAsyncInProgress marks
     * that operation, and mAsyncOperation names it in the busy error.
     */
    boolean mDisposeAfterAsync = false;
    boolean mAsyncInProgress = false;
    String mAsyncOperation = "";
    /**
     * Request code and listener of the purchase awaiting handleActivityResult; a null listener
     * means none is pending.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Posts listener calls to the main thread, even when the operation ran on another thread.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context outlives the activity, so binding and unbinding do not hold on
        // to the activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /** Binds the billing service and checks that it supports in-app billing. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Connection callbacks arrive later on the main thread; setup finishes only there, or
        // through the post below when binding fails.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // A lost connection makes notReady fail until onServiceConnected runs again.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A helper disposed before the service connected ignores the connection and never
                // calls the listener.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                if (mService == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
                } else {
                    try {
                        int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                        // Any response other than OK leaves setup incomplete, and the listener
                        // gets that response code.
                        mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                        result = new IabResult(response, mSetupDone ? "Setup successful." : "Error checking for billing v3 support.");
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                    }
                }
                if (listener != null) listener.onIabSetupFinished(result);
            }
        };

        // The explicit package keeps the bind to the Play Store's own billing service.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        boolean bound;
        try {
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            // A bind refused with a SecurityException is treated like a failed bind.
            bound = false;
        }
        if (!bound) {
            // No connection is kept when binding failed, so dispose has nothing to unbind; the
            // failure still reaches the listener, posted like other results.
            mServiceConn = null;
            final IabResult result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onIabSetupFinished(result);
                }
            });
        }
    }

    /** Unbinds the billing service, at once or when the running asynchronous operation ends. */
    public synchronized void disposeWhenFinished() {
        // Synchronized with flagStartAsync and flagEndAsync, so an operation cannot start or end
        // between the check and the deferral.
        if (mAsyncInProgress) {
            mDisposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    private void dispose() {
        mSetupDone = false;
        if (mServiceConn != null && mContext != null) {
            // Unbinding a connection that is no longer bound throws IllegalArgumentException,
            // which is ignored.
            try {
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                // not bound any more
            }
        }
        mDisposed = true;
        mServiceConn = null;
        mService = null;
        // Dropping the listener makes a later handleActivityResult return false.
        mPurchaseListener = null;
    }

    /**
     * Starts the purchase screen of sku for result. Its result must be handed to
     * handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // Claims the busy flag first, so a second call throws before touching the service; every
        // path below must release it, either through a posted flagEndAsync or later in
        // handleActivityResult.
        flagStartAsync("launchPurchaseFlow");
        IabResult failure = notReady();
        if (failure == null) {
            try {
                Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
                int response = getResponseCode(buyIntentBundle);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    failure = new IabResult(response, "Unable to buy item " + sku);
                } else {
                    // The service's BUY_INTENT opens the Play Store purchase screen.
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    // Returns with the busy flag still set; handleActivityResult releases it when
                    // the matching result arrives.
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    return;
                }
            } catch (IntentSender.SendIntentException e) {
                // Clears the listener set above, so a stray result for this request code is not
                // taken as this purchase.
                mPurchaseListener = null;
                failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
            } catch (RemoteException e) {
                failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
            }
        }
        final IabResult result = failure;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                if (listener != null) listener.onIabPurchaseFinished(result, null);
            }
        });
    }

    /**
     * Takes the purchase screen's result. Returns false, leaving the result to others, when it is
     * not the result of the pending purchase.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Another request code, or no pending purchase, leaves the result to the caller's other
        // handlers and does not release the busy flag.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;

        // Clearing the listener before reporting makes a repeated result for the same code return
        // false.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // Checks run in order: missing data, user cancel, any other non-OK result code, then the
        // service's response code and the signature.
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else {
            int responseCode = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (responseCode != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(responseCode, "Problem purchasing item.");
            } else if (!verifyPurchase(purchaseData, dataSignature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        // Called directly, not posted, since activity results already arrive on the main thread.
        if (listener != null) listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Queries the purchases the user owns; each must verify. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        // The listener gets this inventory even on failure, possibly holding the purchases read
        // before the error.
        final Inventory inv = new Inventory();
        IabResult result = notReady();
        if (result == null) {
            try {
                // Runs the remote queries on the calling thread; only the listener call is posted.
                queryPurchases(inv);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            } catch (IabException e) {
                result = e.getResult();
            }
        }
        final IabResult finalResult = result;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                // A helper disposed in the meantime still releases the flag but skips the
                // listener.
                if (!mDisposed && listener != null) listener.onQueryInventoryFinished(finalResult, inv);
            }
        });
    }

    /** Consumes a purchase, so that its product can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        IabResult result = notReady();
        if (result == null) {
            String token = purchase.getToken();
            // A purchase without a token fails with -1007 before any service call.
            if (TextUtils.isEmpty(token)) {
                result = new IabResult(IABHELPER_MISSING_TOKEN, "Purchase is missing a token: " + purchase.getSku());
            } else {
                try {
                    // The service's response code is passed through as the result; only 0 counts
                    // as consumed.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of " : "Error consuming ") + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
                }
            }
        }
        final IabResult finalResult = result;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                if (!mDisposed && listener != null) listener.onConsumeFinished(purchase, finalResult);
            }
        });
    }

    /**
     * Returns null when ready and otherwise the failure each operation reports; readiness needs
     * both a finished setup and a live connection.
     */
    private IabResult notReady() {
        if (mSetupDone && mService != null) return null;
        return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "In-app billing is not set up.");
    }

    private void queryPurchases(Inventory inv) throws IabException {
        // The first page is requested with a null token, and each answer may carry a token for the
        // next page.
        String continueToken = null;
        do {
            Bundle owned;
            try {
                owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            } catch (RemoteException e) {
                throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
            }
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The two lists pair up by index, so lists of different lengths fail the whole query.
            if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
                throw new IabException(IABHELPER_BAD_RESPONSE, "getPurchases() answered without the purchase lists.");
            }
            for (int i = 0; i < dataList.size(); i++) {
                // One unverified purchase fails the whole inventory instead of being skipped.
                if (!verifyPurchase(dataList.get(i), signatureList.get(i))) {
                    throw new IabException(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned purchase.");
                }
                try {
                    inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i)));
                } catch (JSONException e) {
                    throw new IabException(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.", e);
                }
            }
            // A null or empty continuation token ends the loop. Example: two pages mean two
            // getPurchases calls, the second carrying the first page's token.
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
    }

    /** True only when the signature is the app key's SHA1withRSA signature of the data. */
    boolean verifyPurchase(String signedData, String signature) {
        // Empty data, an empty signature or no app key each fail the check.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mSignatureBase64)) {
            return false;
        }
        try {
            // The key is decoded from base64 as an X.509 public key on every call.
            byte[] keyBytes = Base64.decode(mSignatureBase64, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // An unreadable key or signature fails the check.
            return false;
        }
    }

    /** The RESPONSE_CODE of a billing answer; a missing one means OK. */
    static int getResponseCode(Bundle b) {
        // Example: 7 stored as a Long gives 7; a value of any other type, such as a String, gives
        // -1002; a null bundle or a missing key gives 0.
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer) return (Integer) o;
        if (o instanceof Long) return (int) (long) (Long) o;
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * Throws instead of queueing, and names both operations in the message.
     */
    synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    synchronized void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
        // A dispose requested while busy runs here, after the flag is cleared.
        if (mDisposeAfterAsync) {
            mDisposeAfterAsync = false;
            dispose();
        }
    }
}
