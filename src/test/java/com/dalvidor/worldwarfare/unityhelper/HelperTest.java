/*
 * Runs under Robolectric with the device locale set to French in France. It builds a plain
 * activity, copies "invite-42" through Helper.copy and checks that this text is the clipboard's
 * first item. It then checks that Helper.getCountryCode gives "FR".
 */
package com.dalvidor.worldwarfare.unityhelper;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ClipboardManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    @Test
    @Config(qualifiers = "fr-rFR")
    public void copiesToTheClipboardAndReadsTheCountry() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Helper.copy(activity, "invite-42");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("invite-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("FR", Helper.getCountryCode());
    }
}
