/*
 * Obtains a GCM instance-ID token on a background thread during Init, stores it on the UI thread,
 * then announces it with a broadcast limited to this package and to receivers holding C2D_MESSAGE.
 * The receiver is registered in OnResume and removed in OnPause, so OnGetTokenFinished only gets
 * the token while the game is in front, while GetToken returns the stored token either way. The
 * registered flag keeps registration and unregistration paired.
 */
package com.dalvidor.supremewar.googlecloudmessage;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dalvidor.worldwarfare.cloudmessage.CloudMessageAdapter;
import com.dalvidor.worldwarfare.cloudmessage.Manifest;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * GCM push token for the googleplay package. The token is asked for off the UI thread and comes
 * back as an app-only broadcast, which reaches Unity while the game runs (between Init or
 * OnResume and OnPause).
 */
public class GoogleCloudMessage extends CloudMessageAdapter
{
    static final String ACTION_TOKEN = "com.dalvidor.worldwarfare.googleplay.GCM_TOKEN";

    /**
     * Written on the UI thread and read by GetToken on whatever thread calls it, hence volatile;
     * it stays empty rather than null until a token arrives, so callers test isEmpty.
     */
    private volatile String token = "";
    /**
     * Prevents registering the receiver twice and unregistering one that is not registered, which
     * Android rejects with an IllegalArgumentException.
     */
    private boolean registered = false;

    private final BroadcastReceiver tokenReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            OnGetTokenFinished(intent.getStringExtra("token"));
        }
    };

    @Override
    public void Init(final Activity activity, String callbackGameobjectName)
    {
        super.Init(activity, callbackGameobjectName);
        // Registers the receiver before the token thread starts, so the broadcast sent when the
        // token arrives already has a listener.
        OnResume();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The sender id is the manifest's gcm_sender_id meta-data.
                    String senderId = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                            PackageManager.GET_META_DATA).metaData.getString("gcm_sender_id");
                    // getToken blocks on the network, which is why this runs on its own thread and
                    // not on the UI thread.
                    final String newToken = InstanceID.getInstance(activity)
                            .getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Stored before broadcasting, so a paused game with no receiver still
                            // gets the token from GetToken later.
                            token = newToken;
                            Intent intent = new Intent(ACTION_TOKEN).setPackage(activity.getPackageName());
                            activity.sendBroadcast(intent.putExtra("token", newToken), Manifest.permission.C2D_MESSAGE);
                        }
                    });
                }
                catch (Exception e)
                {
                    // On failure the token stays empty and no callback is made.
                    Log.e("GCM", "GCM token request failed", e);
                }
            }
        }).start();
    }

    @Override
    public void OnResume()
    {
        if (registered || activity == null) return;
        // The permission argument means only senders holding C2D_MESSAGE can deliver to this
        // receiver.
        activity.registerReceiver(tokenReceiver, new IntentFilter(ACTION_TOKEN), Manifest.permission.C2D_MESSAGE, null);
        registered = true;
    }

    @Override
    public void OnPause()
    {
        if (!registered) return;
        activity.unregisterReceiver(tokenReceiver);
        registered = false;
    }

    @Override
    public String GetToken()
    {
        return token;
    }
}
