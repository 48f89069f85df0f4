// Stand-in for Google Play's in-app billing service (a billing service is not rebuilt here): a
// catalogue of products, a purchase screen that is only opened, and owned purchases. It answers
// unpaid: nothing is owned unless a test's own call adds it.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StandInBillingService extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, String[]> products = new LinkedHashMap<>(); // sku -> {price, currency}
    private final Map<String, String[]> owned = new LinkedHashMap<>(); // token -> {sku, json, signature}

    public StandInBillingService(Context context) {
        this.context = context;
    }

    public void addProduct(String sku, String price, String currency) {
        products.put(sku, new String[]{price, currency});
    }

    /** For tests only: an owned purchase of sku with the given signature. */
    public void addOwnedPurchase(String sku, String developerPayload, String signature) throws JSONException {
        String token = UUID.randomUUID().toString();
        String json = new JSONObject().put("orderId", "GPA." + token).put("packageName", context.getPackageName())
                .put("productId", sku).put("purchaseState", 0).put("developerPayload", developerPayload)
                .put("purchaseToken", token).toString();
        owned.put(token, new String[]{sku, json, signature});
    }

    private boolean owns(String sku) {
        for (String[] purchase : owned.values()) if (purchase[0].equals(sku)) return true;
        return false;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Any type other than "inapp", such as "subs", gets 3 here. The Play service also supports
        // subscriptions at API version 3.
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                String[] product = products.get(sku);
                if (product == null) continue;
                details.add(new JSONObject().put("productId", sku).put("type", "inapp")
                        .put("price", product[0]).put("price_currency_code", product[1]).toString());
            }
        } catch (JSONException e) {
            return response(6);
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!products.containsKey(sku)) return response(4);
        if (owns(sku)) return response(7);
        Intent screen = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        // The type and continuationToken are ignored. Every owned purchase of any type is listed
        // in one page, with no continuation token, whereas Play lists only purchases of the
        // requested type.
        for (String[] purchase : owned.values()) {
            skus.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }
}
