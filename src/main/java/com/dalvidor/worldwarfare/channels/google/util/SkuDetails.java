/*
 * Reads one DETAILS_LIST entry: productId is required and throws JSONException when missing, while
 * the price and currency code become empty strings when absent.
 */
package com.dalvidor.worldwarfare.channels.google.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product details from Play's details JSON.
 */
public class SkuDetails {
    /**
     * Package-private so that IabHelper can key its details map by it without a getter.
     */
    final String sku;
    private final String price;
    private final String priceCurrencyCode;

    SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.getString("productId");
        price = o.optString("price");
        priceCurrencyCode = o.optString("price_currency_code");
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
