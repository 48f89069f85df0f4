/*
 * Base for cloud message backends: it stores an activity and a Unity game object name, then
 * forwards token results to that object's OnGetTokenFinished method.
 */
package com.dalvidor.worldwarfare.cloudmessage;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public abstract class CloudMessageAdapter implements ICloudMessage
{
    protected Activity activity;
    protected String   callbackGameobjectName;

    public void Init(Activity activity, String callbackGameobjectName)
    {
        this.activity              = activity;
        this.callbackGameobjectName = callbackGameobjectName;
    }

    /**
     * Init must run first, or the target object name is null.
     */
    protected void OnGetTokenFinished(String msg)
    {
        Log.d("GCM","OnGetTokenFinished "+msg);
        UnityPlayer.UnitySendMessage(callbackGameobjectName, "OnGetTokenFinished",msg);
    }
}
