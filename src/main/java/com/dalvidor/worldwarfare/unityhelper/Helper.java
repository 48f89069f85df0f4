/*
 * Static helpers that read the default locale's country code and copy text to the system
 * clipboard.
 */
package com.dalvidor.worldwarfare.unityhelper;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.util.Locale;

public class Helper
{
    public static String getCountryCode()
    {
        // Empty string when the default locale has no country.
        return Locale.getDefault().getCountry();
    }

    public static void copy(final Activity activity, final String text)
    {
        // The clipboard is set on the UI thread, so callers on other threads may return before the
        // copy.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", text);
                clipboard.setPrimaryClip(clip);
            }
        });
    }
}
