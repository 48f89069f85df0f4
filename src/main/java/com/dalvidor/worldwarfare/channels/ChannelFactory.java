/*
 * Chooses a channel from the last dot-separated segment of the application's package name and
 * keeps it in a static field, so every caller gets the same instance.
 */
package com.dalvidor.worldwarfare.channels;

import android.app.Application;

import com.dalvidor.worldwarfare.channels.google.ChannelGoogle;

public class ChannelFactory {
    private static IChannel mChannelInstance;

    public static IChannel GetChannel(Application app)
    {
        // Only a googleplay suffix creates a channel; otherwise the field stays null, the check
        // repeats on each call and null is returned.
        if(mChannelInstance == null)
        {
            String packageName = app.getPackageName();
            // For a.b.googleplay, pos is 3 and the suffix is googleplay; with no dot, pos is -1
            // and the whole name is used.
            int pos = packageName.lastIndexOf('.');
            String psuffix = packageName.substring(pos + 1);

            if(psuffix.equals("googleplay"))
            {
                mChannelInstance = new ChannelGoogle();
            }
        }
        return mChannelInstance;
    }

    public static String GetChannelId(Application app)
    {
        String packageName = app.getPackageName();
        int pos = packageName.lastIndexOf('.');
        String psuffix = packageName.substring(pos + 1);

        if(psuffix.equals("googleplay"))
        {
            return "001001003";
        }

        return "";
    }
}
