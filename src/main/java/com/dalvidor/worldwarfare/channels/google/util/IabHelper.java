/*
 * Wraps the bound IInAppBillingService: startSetup binds to the Play Store service and keeps it
 * only when billing is supported, and every other call answers IABHELPER_NOT_SET_UP without it.
 * queryInventoryAsync and consumeAsync post their blocking remote calls to the main-thread handler
 * and answer through listeners. launchPurchaseFlow opens Play's buy screen and stores a request
 * code and listener, which handleActivityResult uses when the activity passes the screen's result
 * on. Each purchase coming from Play goes through verifyPurchase before it becomes a Purchase.
 * dispose clears all state, and startSetup calls it first.
 */
package com.dalvidor.worldwarfare.channels.google.util;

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
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing, version 3, for in-app products. The async calls answer their
 * listeners later, through the main looper.
 */
public class IabHelper {
    // Play's billing response codes used here
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own failures
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * Kept negative, from -1001 to -1005, so they never clash with Play's codes;
     * IabResult.isSuccess is false for all of them.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_NOT_SET_UP = -1005;

    private static final String TAG = "IabHelper";
    /**
     * Passed as the API version in every service call, and checked by isBillingSupported during
     * setup.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final int SKU_DETAILS_BATCH = 20; // Play answers at most 20 SKUs a call

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Posting to this handler makes the async work and the bind-failure callback run on the main
     * thread, whatever thread made the call.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;

    /**
     * Non-null only while a bind is outstanding, so dispose knows whether there is anything to
     * unbind.
     */
    private ServiceConnection mServiceConn;
    // Set only once setup has succeeded
    private IInAppBillingService mService;

    /**
     * Stays 0 until a purchase starts; a result carrying this code is claimed by
     * handleActivityResult even when no listener is waiting.
     */
    private int mRequestCode;
    /**
     * Set only while a purchase screen is open and cleared on its result or by dispose, so each
     * listener is answered at most once.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Binding and unbinding both use this application context, so they stay paired even when
        // the helper is created from an activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Drops any earlier connection, so calling setup again does not keep two bindings.
        dispose();
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface returns null for a null binder, which the next step reports as
                // billing unavailable (3).
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    int response = service == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "In-app billing v3 is not supported.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                // A service that connects but does not support billing is not kept, so later calls
                // answer NOT_SET_UP.
                if (result.isSuccess()) mService = service;
                logDebug("Setup finished: " + result);
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // mServiceConn is kept so that dispose still unbinds; if the system reconnects,
                // onServiceConnected runs again and calls the setup listener again.
                mService = null;
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // bindService returns false when nothing handles the intent, as on a device without the
        // Play Store; the answer is posted so the listener still runs after startSetup returns, as
        // on the success path.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Cleared so that dispose does not try to unbind a connection that was never bound.
            mServiceConn = null;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                }
            });
        }
    }

    public void dispose() {
        // unbindService throws IllegalArgumentException for a connection that is not bound, hence
        // the null check.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        // Dropping the listener means a purchase result that arrives later is claimed but reported
        // to no one.
        mPurchaseListener = null;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // Fetches details for owned SKUs only.
        queryInventoryAsync(true, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Runs later on the main thread; the listener gets the inventory only on success and null
        // otherwise, even if part of it was filled.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inv = new Inventory();
                IabResult result = queryInventory(inv, querySkuDetails, moreSkus);
                logDebug("Query inventory finished: " + result);
                listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
            }
        });
    }

    /**
     * Pages through owned purchases with continuation tokens, then optionally fetches details in
     * batches; the first failing page or batch ends the query with Play's code.
     */
    private IabResult queryInventory(Inventory inv, boolean querySkuDetails, List<String> moreSkus) {
        if (mService == null) return notSetUp();
        String pkg = mContext.getPackageName();
        try {
            String continuation = null;
            do {
                // A null continuation asks for the first page; each later page passes the token
                // from the page before, until the token is empty.
                Bundle owned = mService.getPurchases(API_VERSION, pkg, ITEM_TYPE_INAPP, continuation);
                int response = owned.getInt(RESPONSE_CODE);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The two lists run in parallel, so index i of the signatures belongs to index i
                // of the data.
                for (int i = 0; i < data.size(); i++) {
                    if (verifyPurchase(data.get(i), signatures.get(i))) {
                        Purchase purchase = new Purchase(data.get(i), signatures.get(i));
                        // Keyed by SKU, so a second purchase of the same SKU replaces the first.
                        inv.purchases.put(purchase.getSku(), purchase);
                    } else {
                        // A purchase that fails the check is left out without failing the query,
                        // so the caller never sees it and cannot consume it.
                        Log.w(TAG, "Purchase signature verification failed, left out: " + data.get(i));
                    }
                }
                continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continuation));

            if (querySkuDetails) {
                // Owned SKUs come first, then each extra SKU not already listed, in the caller's
                // order and without duplicates.
                List<String> skus = new ArrayList<>(inv.purchases.keySet());
                if (moreSkus != null) {
                    for (String sku : moreSkus) if (!skus.contains(sku)) skus.add(sku);
                }
                // For 45 SKUs this sends three queries, with items [0,20), [20,40) and [40,45);
                // for an empty list it sends none.
                for (int from = 0; from < skus.size(); from += SKU_DETAILS_BATCH) {
                    Bundle query = new Bundle();
                    query.putStringArrayList("ITEM_ID_LIST",
                            new ArrayList<>(skus.subList(from, Math.min(from + SKU_DETAILS_BATCH, skus.size()))));
                    Bundle details = mService.getSkuDetails(API_VERSION, pkg, ITEM_TYPE_INAPP, query);
                    int response = details.getInt(RESPONSE_CODE);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        return new IabResult(response, "Error refreshing inventory (querying prices of items).");
                    }
                    // SKUs that Play does not know are simply missing from DETAILS_LIST, so they
                    // get no skuDetails entry and cause no error.
                    for (String json : details.getStringArrayList("DETAILS_LIST")) {
                        SkuDetails skuDetails = new SkuDetails(json);
                        inv.skuDetails.put(skuDetails.sku, skuDetails);
                    }
                }
            }
            // Reports success even when some owned purchases were left out because their
            // signatures failed.
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            // Raised by Purchase or SkuDetails when the JSON is malformed or has no productId.
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
    }

    /**
     * Runs on the caller's thread; a failure reaches the listener before this returns, while
     * success is only reported later through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult failure;
        if (mService == null) {
            failure = notSetUp();
        } else try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
                // If starting the screen throws, the request code and listener below stay as they
                // were and the failure is reported directly.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                mRequestCode = requestCode;
                // Replaces any listener that is still waiting, and that earlier listener is never
                // answered.
                mPurchaseListener = listener;
                return;
            }
            failure = new IabResult(response, "Unable to buy item " + sku);
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        }
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Takes the purchase screen's answer. Returns false for a result that is not the purchase
     * flow's, so that the activity handles it itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener is called, so a repeated result with the same code is
        // claimed but not reported twice.
        mPurchaseListener = null;
        if (listener == null) return true;

        IabResult result;
        Purchase purchase = null;
        // A missing intent or missing RESPONSE_CODE counts as OK here, leaving resultCode and the
        // presence of data to decide.
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // Checked first, so a canceled screen with null data gives response 1, "User canceled.".
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Unknown purchase response.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // Reached only with RESULT_OK, data present and response 0; a forged signature at this
            // point gives -1003.
            if (!verifyPurchase(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else try {
                purchase = new Purchase(purchaseData, signature);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        logDebug("Purchase finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                if (mService == null) {
                    result = notSetUp();
                } else try {
                    // The token comes from the purchase JSON's purchaseToken, which is an empty
                    // string when that field is missing.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase);
                }
                // Called on failure as well, with the same purchase, so the caller can tell which
                // consume failed.
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /**
     * Play's purchase check: the purchase JSON must carry a SHA1withRSA signature that the app's
     * public key verifies.
     */
    private boolean verifyPurchase(String purchaseData, String signature) {
        try {
            // The key is decoded on each call; a key that is not valid Base64 or not an X.509 RSA
            // key throws, and the catch below makes every verification fail.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            // A null or malformed purchaseData or signature also throws here and ends in the
            // catch, giving false.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Purchase signature not verified: " + e);
            return false;
        }
    }

    private IabResult notSetUp() {
        return new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up.");
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
