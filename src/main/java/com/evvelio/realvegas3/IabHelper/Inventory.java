package com.evvelio.realvegas3.IabHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns, by product id, as an inventory query found them.
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<>();

    Inventory() {
    }

    /** Returns the owned purchase of this product, or null. */
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
