/*
 * Robolectric tests of GoogleCloudMessage, reached through CloudMessageManager. Stdout is
 * captured, and the Unity message is looked for there as a "UnitySendMessage target.method
 * argument" line. One test checks that the token reaches the named object after Init. The other
 * checks that OnPause right after Init suppresses the message while GetToken still returns the
 * token.
 */
package com.dalvidor.supremewar.googlecloudmessage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dalvidor.worldwarfare.cloudmessage.ICloudMessage;
import com.dalvidor.worldwarfare.cloudmessagemanager.CloudMessageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GoogleCloudMessageTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;
    private Activity activity;
    private ICloudMessage cloud;

    @Before
    public void setUp() throws Exception {
        // The manager's cached instance outlives a test in the same sandbox.
        Field cached = CloudMessageManager.class.getDeclaredField("mCloudMessageInstance");
        cached.setAccessible(true);
        // Clearing the static cache gives each test a new instance, bound to its own activity.
        cached.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cloud = CloudMessageManager.getCloudMessage(activity.getApplication());
        stdout = System.out;
        // Autoflush puts each printed line into the buffer at once, ready to be checked.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restoreOut() {
        System.setOut(stdout);
    }

    /** The token is asked for on another thread: waits for it, running what it posts. */
    private String awaitToken() throws InterruptedException {
        // Waits up to 500 rounds of 10 ms, about 5 s; idling runs the runOnUiThread post that
        // stores the token, without which GetToken would stay empty.
        for (int i = 0; i < 500 && cloud.GetToken().isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle delivers the broadcast queued right after the token was stored.
        shadowOf(Looper.getMainLooper()).idle();
        return cloud.GetToken();
    }

    @Test
    public void initSendsTheTokenToTheNamedObject() throws Exception {
        assertTrue(cloud instanceof GoogleCloudMessage);
        cloud.Init(activity, "Push");
        String token = awaitToken();
        assertFalse(token.isEmpty());
        // The trailing newline makes sure the whole token was sent, not just a prefix of it.
        assertTrue(out.toString().contains("UnitySendMessage Push.OnGetTokenFinished " + token + "\n"));
    }

    @Test
    public void pausedGameGetsNoMessageButKeepsTheToken() throws Exception {
        cloud.Init(activity, "Push");
        // Pausing before the token arrives removes the receiver, so the broadcast finds no one to
        // pass it to Unity.
        cloud.OnPause();
        assertFalse(awaitToken().isEmpty());
        assertFalse(out.toString().contains("OnGetTokenFinished"));
    }
}
