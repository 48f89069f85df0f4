/*
 * Parses Play's purchase JSON once, in a package-private constructor that IabHelper calls after
 * the signature check, and keeps the raw JSON and its signature with the parsed fields.
 */
package com.dalvidor.worldwarfare.channels.google.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase from Play's purchase JSON and its signature.
 */
public class Purchase {
    private final String orderId;
    private final String packageName;
    private final String sku;
    private final int purchaseState;
    private final String developerPayload;
    private final String token;
    private final String originalJson;
    private final String signature;

    Purchase(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        orderId = o.optString("orderId");
        packageName = o.optString("packageName");
        // productId is required: getString throws JSONException when it is missing, while the opt
        // calls fall back to an empty string or 0.
        sku = o.getString("productId");
        purchaseState = o.optInt("purchaseState");
        developerPayload = o.optString("developerPayload");
        token = o.optString("purchaseToken");
        // Kept exactly as received, since the signature covers these bytes; JSON rebuilt from the
        // parsed fields could differ and would not verify.
        originalJson = json;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase(" + originalJson + ")";
    }
}
