/*
 * Base for store channels that turns store results into messages for a Unity GameObject. Init
 * records the activity, its application, the store key and the listener object's name, and must
 * come first, since every message is addressed by that name. Subclasses move mConnectState through
 * ConnectToStore, DisconnectToStore and OnConnectToStoreFinished. They pass each result to one of
 * the On...Finished methods, which serialize it with Gson and send it under a Unity method name
 * equal to their own.
 */
package com.dalvidor.worldwarfare.channels;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

abstract public class ChannelAdapter implements IChannel {
    protected boolean mHasInit = false;

    protected Activity mActivity;
    protected Application mApp;
    protected String mKey;
    protected String mUnityListenerName;

    protected int mConnectState = ConnectState.HAS_NOT_CONNECT;
    protected final String LOG_TAG = "AndroidChannel";

    public void Init(Activity activity, String key, String unityListener){
        // Bad arguments are ignored without marking the channel initialized, so a later valid call
        // can still succeed.
        if(activity == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(unityListener)) return;

        // After the first valid call, later calls keep the first activity, key and listener.
        if(mHasInit) return;
        System.out.println("Android Studio: Init!!!");
        mHasInit = true;

        mActivity = activity;
        mApp = mActivity.getApplication();
        mKey = key;
        mUnityListenerName = unityListener;
    }

    //链接商店
    public void ConnectToStore(){
        mConnectState = ConnectState.CONNECTING;
    }

    //断开商店
    public void DisconnectToStore(){
        // Only a connected channel becomes DISCONNECTED; in any other state, CONNECTING included,
        // the state is left as it is.
        if(mConnectState == ConnectState.CONNECTED){
            mConnectState = ConnectState.DISCONNECTED;
        }
    }

    protected void OnConnectToStoreFinished(CommonResult result)
    {
        // A retCode of 0 gives CONNECTED and any other code CONNECT_FAILED; the state is set
        // before serializing, so it holds even if sending fails below.
        mConnectState = result.IsSuccess() ? ConnectState.CONNECTED : ConnectState.CONNECT_FAILED;
        try{
            System.out.println("Android Studio Connect Result:" + result);
            Gson gson = new Gson(); //google gson解析类
            String strJson = gson.toJson(result);
            System.out.println("Android Studio Connect Result JSON:" + strJson);
            UnityPlayer.UnitySendMessage(mUnityListenerName,"OnConnectToStoreFinished",strJson);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    protected void OnQueryInventoryFinished(QueryInventoryResult result)
    {
        try{
            Gson gson = new Gson(); //google gson解析类
            String strJson = gson.toJson(result);
            System.out.println("Android Studio Inventory Result:" + strJson);
            UnityPlayer.UnitySendMessage(mUnityListenerName,"OnQueryInventoryFinished",strJson);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Typed as Object so Gson serializes the runtime class, including fields that a subclass
     * result adds to CommonResult.
     */
    protected void OnPurchaseFinished(Object result)
    {
        try{
            Gson gson = new Gson(); //google gson解析类
            String strJson = gson.toJson(result);
            UnityPlayer.UnitySendMessage(mUnityListenerName,"OnPurchaseFinished",strJson);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Default for channels that use no activity results: false tells the caller the result was not
     * handled.
     */
    public boolean OnActivityResult(int requestCode, int responseCode, Intent data){
        return false;
    }

    protected class ConnectState{
        public static final int HAS_NOT_CONNECT = 0;
        public static final int CONNECTING = 1;
        public static final int CONNECT_FAILED = 2;
        public static final int CONNECTED = 3;
        public static final int DISCONNECTED = 4;
    }
}
