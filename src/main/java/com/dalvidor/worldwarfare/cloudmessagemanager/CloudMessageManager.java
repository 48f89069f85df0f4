package com.dalvidor.worldwarfare.cloudmessagemanager;

import android.app.Application;
import android.util.Log;

import com.dalvidor.supremewar.googlecloudmessage.GoogleCloudMessage;
import com.dalvidor.worldwarfare.cloudmessage.ICloudMessage;

public class CloudMessageManager
{
    private static ICloudMessage mCloudMessageInstance;

    public static ICloudMessage getCloudMessage(Application app)
    {
        Log.d("GCM","CloudMessageManager.getCloudMessage");
        if (mCloudMessageInstance == null)
        {
            String pkg = app.getPackageName();
            int dotPos = pkg.lastIndexOf('.');
            // The channel is the last package segment, for example
            // "com.dalvidor.worldwarfare.googleplay" gives "googleplay". With no dot, the whole
            // name is used.
            String channel = pkg.substring(dotPos + 1);
            // Any other channel returns null, and each later call checks again.
            if (channel.equals("googleplay"))
            {
                mCloudMessageInstance = new GoogleCloudMessage();
            }
        }
        return mCloudMessageInstance;
    }
}
