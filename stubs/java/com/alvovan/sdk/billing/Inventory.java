package com.alvovan.sdk.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Play billing helper's inventory (see IabHelper): the owned purchases and the
 * product details of one query.
 */
public class Inventory {
    final Map<String, Purchase> purchases = new HashMap<>();
    final Map<String, SkuDetails> details = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return details.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }
}
