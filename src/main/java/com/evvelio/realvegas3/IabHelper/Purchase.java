/*
 * Parses the signed purchase JSON once, in the constructor, into product id, developer payload and
 * token, keeping the raw JSON and the signature beside them. Malformed JSON throws JSONException,
 * while keys that are absent become empty strings through optString.
 */
package com.evvelio.realvegas3.IabHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, read from the purchase data the billing service signed.
 */
public class Purchase {
    String mItemType;
    String mSku;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        // An absent token becomes empty, which IabHelper.consumeAsync rejects with
        // IABHELPER_MISSING_TOKEN.
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getSku() { return mSku; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }

    @Override
    public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
