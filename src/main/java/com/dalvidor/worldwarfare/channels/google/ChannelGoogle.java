/*
 * Implements the store channel on Google Play billing through IabHelper. ConnectToStore creates
 * the helper and starts setup; the setup callback reports to Unity, registers a purchases-updated
 * receiver and runs any product query that QueryInventory deferred. QueryInventory keeps the
 * requested SKUs in skusArr, which both inventory listeners read, and each product query result is
 * followed by a second query that reports one owned purchase. Buy launches the purchase flow; a
 * successful purchase, and each successful consume started by FinishTransaction, trigger that
 * purchase query again, so owned purchases reach Unity one at a time.
 */
package com.dalvidor.worldwarfare.channels.google;

import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvidor.worldwarfare.channels.ChannelAdapter;
import com.dalvidor.worldwarfare.channels.CommonResult;
import com.dalvidor.worldwarfare.channels.QueryInventoryResult;
import com.dalvidor.worldwarfare.channels.StoreItemInfo;
import com.dalvidor.worldwarfare.channels.google.util.IabBroadcastReceiver;
import com.dalvidor.worldwarfare.channels.google.util.IabHelper;
import com.dalvidor.worldwarfare.channels.google.util.IabResult;
import com.dalvidor.worldwarfare.channels.google.util.Inventory;
import com.dalvidor.worldwarfare.channels.google.util.Purchase;
import com.dalvidor.worldwarfare.channels.google.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class ChannelGoogle extends ChannelAdapter implements IabBroadcastReceiver.IabBroadcastListener {
    /**
     * Set by QueryInventory while setup is pending; the setup callback clears it and starts the
     * deferred query.
     */
    private boolean isWaitingForQueryInventory = false;
    /**
     * Blocks a second product query while one is running; QueryInventoryListener clears it when
     * the result arrives.
     */
    private boolean isQueryingInventory = false;

    static final int RC_REQUEST = 10001; // arbitrary request code for the purchase flow

    // The helper object
    private IabHelper iab;
    /**
     * Null until the first setup finishes, and again after Clean.
     */
    private IabBroadcastReceiver mBroadcastReceiver;

    /**
     * SKUs from the last QueryInventory call, null before it; both listeners read it when their
     * query finishes, not when it starts.
     */
    private String[] skusArr;
    /**
     * Last successfully queried inventory; FinishTransaction finds the purchase to consume in it.
     */
    private Inventory inventory;

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener QueryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            Log.d(LOG_TAG, "Android Studio: onQueryInventoryFinished!!!");

            // Have we been disposed of in the meantime? If so, quit.
            isQueryingInventory = false;
            if (iab == null) return;

            // The helper's response code and message are copied as they are; for a failed query
            // the inventory list stays null.
            QueryInventoryResult finalResult = new QueryInventoryResult(result.getResponse(),result.getMessage());

            if (result.isSuccess()) {
                inventory = inv;
                List<StoreItemInfo> itemList = new ArrayList<StoreItemInfo>();
                // Results follow the order of the requested SKUs, or of the owned ones before any
                // product query. A SKU with no details is skipped, not reported as an error.
                for(String sku : skusArr != null ? skusArr : inv.getAllOwnedSkus())
                {
                    SkuDetails googleDetails = inv.getSkuDetails(sku);

                    if(googleDetails != null){
                        StoreItemInfo item = new StoreItemInfo();
                        item.setId(sku);
                        item.setLocalCurrencyCode(googleDetails.getPriceCurrencyCode());

                        //截取数字，如：¥118.00 截取后为118.00
                        String rawPrice = googleDetails.getPrice();
                        // Only characters before the first digit are dropped: US$1.99 has its
                        // first digit at index 3 and becomes 1.99, while 1.200,00 kr keeps its
                        // separators and trailing text.
                        int idx = -1;
                        for(int i = 0;i<rawPrice.length();i++){
                            if(rawPrice.charAt(i) >= '0' && rawPrice.charAt(i) <= '9' ){
                                idx = i;
                                break;
                            }
                        }
                        item.setLocalPrice(rawPrice.substring(idx));

                        itemList.add(item);
                    }
                }
                finalResult.setInventory(itemList);
            }

            // The result is sent even when the query failed, and the purchase query that follows
            // runs in either case.
            OnQueryInventoryFinished(finalResult);

            //更新购买状态
            UpdateInventoryPurchase();
        }
    };

    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory has changed
        Log.d(LOG_TAG, "Received broadcast notification. Querying inventory.");
        // An inventory change is handled like a query: the result goes to QueryInventoryListener,
        // which reports items and then checks purchases.
        QueryInventoryAsyn();
    }


    /**
     * Starts an owned-purchase query for UpdateInventoryListener; called after each inventory
     * result, a successful purchase and a successful consume.
     */
    private void UpdateInventoryPurchase()
    {
        iab.queryInventoryAsync(UpdateInventoryListener);
    }

    IabHelper.QueryInventoryFinishedListener UpdateInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inv) {
            Log.d(LOG_TAG,"Android Studio: Update Inventory Finished");
            // A failed purchase query sends nothing to Unity and leaves the stored inventory
            // unchanged.
            if (result.isSuccess()) {
                inventory = inv;
                // Reports only the first owned purchase in SKU order (any owned one before a
                // product query), one per query. FinishTransaction consumes it, and the consume
                // listener queries again for the next one.
                for(String sku : skusArr != null ? skusArr : inv.getAllOwnedSkus())
                {
                    Purchase purchase = inv.getPurchase(sku);
                    if(purchase != null){
                        // Reported as retCode 0, a success by CommonResult's rule; for purchases
                        // made through Buy, the developer payload read below is the orderId that
                        // Buy passed to launchPurchaseFlow.
                        GooglePlayPurchaseResult purchaseResult = new GooglePlayPurchaseResult(0,"");
                        purchaseResult.setProductId(purchase.getSku());
                        purchaseResult.setSignature(purchase.getSignature());
                        purchaseResult.setOriginalJson(purchase.getOriginalJson());
                        purchaseResult.setOrderId(purchase.getDeveloperPayload());
                        OnPurchaseFinished(purchaseResult);
                        break;
                    }
                }
            }
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(LOG_TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            GooglePlayPurchaseResult purchaseResult = new GooglePlayPurchaseResult(result.getResponse(),result.getMessage());
            // On success nothing is sent from here: the purchase reaches Unity through the refresh
            // below, which reads it from the inventory. On failure the helper's code and message
            // go straight to Unity.
            if (result.isSuccess()) {
                // 获取购买后的独特订单ID、商品ID、购买令牌、签名
                Log.d(LOG_TAG, "mOrderId : " + purchase.getOrderId()); // 订单ID
                Log.d(LOG_TAG, "mToken : " + purchase.getToken());  // 购买令牌
                Log.d(LOG_TAG, "mPackageName : " + purchase.getPackageName());   // 应用包名
                Log.d(LOG_TAG, "mSignature : " + purchase.getSignature());  // 签名
                Log.d(LOG_TAG, "mPurchaseState : " + purchase.getPurchaseState()); // 购买状态（0-已购买，1-已取消，2-已退款）
                Log.d(LOG_TAG, "mDeveloperPayload : " + purchase.getDeveloperPayload()); // 获取自定义的开发者有效负载
                Log.d(LOG_TAG, "mOriginalJson : " + purchase.getOriginalJson()); // 获取原始订单的 JSON 字符串

                purchaseResult.setOrderId(purchase.getDeveloperPayload());
                purchaseResult.setProductId(purchase.getSku());
                purchaseResult.setOriginalJson(purchase.getOriginalJson());
                purchaseResult.setSignature(purchase.getSignature());

                UpdateInventoryPurchase();//更新购买商品
            } else {
                OnPurchaseFinished(purchaseResult);
            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(LOG_TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (iab == null) return;

            // A successful consume refreshes purchases so the next owned one is reported; a failed
            // one is only logged, and the purchase stays owned, to be reported by a later refresh.
            if (result.isSuccess()) {
                Log.d(LOG_TAG, "Consumption successful.");
                UpdateInventoryPurchase();//更新购买商品
            }
            else {
                Log.e(LOG_TAG, "Error while consuming: " + result);
            }
        }
    };

    @Override
    public void ConnectToStore()
    {
        // Repeated calls while connected or connecting are ignored; after a failure or a
        // disconnect a new attempt is made.
        if(mConnectState == ConnectState.CONNECTED || mConnectState == ConnectState.CONNECTING)
        {
            return;
        }

        super.ConnectToStore();

        // Without Init there is no key or activity, so the state goes back to HAS_NOT_CONNECT and
        // a QueryInventory call still waits for a later connect.
        if(!mHasInit) {
            mConnectState = ConnectState.HAS_NOT_CONNECT;
            return;
        }

        // A helper disposed by DisconnectToStore or Clean is null here and is rebuilt with the
        // stored key.
        if (iab == null) {
            iab = new IabHelper(mApp.getApplicationContext(), mKey);
            iab.enableDebugLogging(true);
        }

        iab.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                CommonResult finalResult = new CommonResult(result.getResponse(),result.getMessage());
                // Success or failure is reported first, which sets mConnectState to CONNECTED or
                // CONNECT_FAILED before the deferred query below.
                OnConnectToStoreFinished(finalResult);

                // A receiver is registered on every setup, whether it succeeded or failed. The one
                // from an earlier setup is unregistered first, so Clean releases the only one.
                if(mBroadcastReceiver != null) mActivity.unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = new IabBroadcastReceiver(ChannelGoogle.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                mActivity.registerReceiver(mBroadcastReceiver, broadcastFilter);

                if(isWaitingForQueryInventory)
                {
                    isWaitingForQueryInventory = false;
                    ExecuteQueryInventory();
                }
            }
        });
    }

    public void DisconnectToStore() {
        // The state moves to DISCONNECTED only from CONNECTED, but the helper is disposed in any
        // state.
        super.DisconnectToStore();
        System.out.println("Android Studio: DisconnectToStore!!!");
        if(iab != null){
            iab.dispose();
            iab = null;
        }
    }

    @Override
    public void QueryInventoryAsyn(){
        // The receiver stays registered after a disconnect, so a broadcast then does nothing.
        if (iab == null) return;
        // Queries without a SKU list; the result goes to the same listener as a product query,
        // which uses skusArr if set.
        iab.queryInventoryAsync(QueryInventoryListener);
    }

    @Override
    public void QueryInventory(String ids)
    {
        Log.d(LOG_TAG,"Android Query Inventory " + ids);
        // Ids come comma-separated without trimming, e.g. gem_a,gem_b gives two SKUs; String.split
        // drops trailing empty strings, so an input of only commas gives length 0 below.
        skusArr = ids.split(",");

        if(skusArr.length == 0)
        {
            QueryInventoryResult result = new QueryInventoryResult(1,"Query Inventory product ids are invalid");
            OnQueryInventoryFinished(result);
            return;
        }

        // CONNECTED queries now; HAS_NOT_CONNECT and CONNECTING defer to the setup callback;
        // CONNECT_FAILED and DISCONNECTED report code 2 at once.
        if(mConnectState == ConnectState.CONNECTED)
        {
            ExecuteQueryInventory();
            //把非自动消耗的订单查询出来
        }
        else if(mConnectState == ConnectState.HAS_NOT_CONNECT || mConnectState == ConnectState.CONNECTING){
            //还未连接上，先记下
            isWaitingForQueryInventory = true;
        } else if(mConnectState == ConnectState.CONNECT_FAILED || mConnectState == ConnectState.DISCONNECTED){
            //已经失败，返回错误
            QueryInventoryResult result = new QueryInventoryResult(2,"Connect failed or disconnected");
            OnQueryInventoryFinished(result);
        }
    }

    private void ExecuteQueryInventory()
    {
        // A call during a running query is dropped, not queued; since the running query reads
        // skusArr when it ends, its result follows the newest list.
        if(skusArr == null || skusArr.length == 0 || isQueryingInventory) return;

        isQueryingInventory = true;
        List<String> list = new ArrayList<>();

        for (String id:skusArr)
        {
            list.add(id);
        }

        // true asks the helper to fetch details for these SKUs, which supply the prices reported
        // by QueryInventoryListener.
        iab.queryInventoryAsync(true,list,QueryInventoryListener);
    }

    //购买商品
    @Override
    public void Buy(String productId,String orderId){
        // Any state but CONNECTED, CONNECTING included, fails at once with code 1.
        if(mConnectState != ConnectState.CONNECTED){
            GooglePlayPurchaseResult result = new GooglePlayPurchaseResult(1,"Not connected to store");
            OnPurchaseFinished(result);
            return;
        }

        Log.d(LOG_TAG,"Android Studio: Buy " + productId + ", OrderId:" + orderId);
        // The purchase screen's result comes back through CustomActivity.onActivityResult to
        // OnActivityResult below, which passes it to the helper.
        iab.launchPurchaseFlow(mActivity, productId, RC_REQUEST, mPurchaseFinishedListener, orderId);
    }

    @Override
    public boolean OnActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(iab!=null)
        {
            // Returns the helper's answer on whether it handled the result; with no helper, false.
            return iab.handleActivityResult(requestCode,resultCode,data);
        }

        return false;
    }

    @Override
    public void FinishTransaction(String info)
    {
        Log.d(LOG_TAG,"Android Studio Finish Transaction:" + info);
        // info is a SKU, looked up in the last stored inventory; if no inventory or purchase
        // matches, nothing is consumed and no callback reaches Unity.
        if(inventory !=null){
            final Purchase purchase = inventory.getPurchase(info);
            if(purchase != null)
            {
                Log.d(LOG_TAG,"Google Pay, Consume:" + purchase.getSku() + ", Token:" + purchase.getToken());

                // Consuming is started on the UI thread, unless the store was disconnected first.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (iab != null) iab.consumeAsync(purchase, mConsumeFinishedListener);
                    }
                });
            }
        }
    }

    @Override
    public void Clean(){
        Log.d(LOG_TAG,"Clean Google Pay Channel.");
        // The factory keeps this channel, so a later activity's destroy cleans it again.
        if(mBroadcastReceiver !=null) mActivity.unregisterReceiver(mBroadcastReceiver);
        // Cleared after unregistering so a repeated Clean skips the unregister call.
        mBroadcastReceiver = null;

        if(iab!=null){
            iab.dispose();
            iab = null;
        }
    }
}
