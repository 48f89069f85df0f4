/*
 * Two SKU-keyed maps that IabHelper fills directly through package access and callers read through
 * the getters; an unknown SKU returns null.
 */
package com.dalvidor.worldwarfare.channels.google.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Owned purchases and product details from one query, by SKU.
 */
public class Inventory {
    final Map<String, Purchase> purchases = new HashMap<>();
    final Map<String, SkuDetails> skuDetails = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public String[] getAllOwnedSkus() {
        // The keys come out in HashMap order, not in the order the query returned them.
        return purchases.keySet().toArray(new String[0]);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
