/*
 * Reads a command file and plays each line against the running app. Three words are built in:
 * product adds a store item, clipboard prints the clip, and destroy ends the activity. Any other
 * line names a target and a method, which is found by name and by how many words its parameters
 * take, then invoked. After each call the host waits for threads the call started, drains the main
 * looper and prints any return value. It answers any purchase screen opened by the call with a
 * cancel.
 */
package com.dalvidor.worldwarfare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.dalvidor.worldwarfare.channels.ChannelFactory;
import com.dalvidor.worldwarfare.channels.CustomActivity;
import com.dalvidor.worldwarfare.cloudmessagemanager.CloudMessageManager;
import com.dalvidor.worldwarfare.unityhelper.Helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The Unity host: does the game scripts' part. Under Robolectric it launches CustomActivity on a
 * device with the Play Store (the billing stand-in), then runs the lines of the file named by
 * -Dcommands, one call a line: "target method args...", by name, as Unity's AndroidJavaObject.Call
 * does. Parameters of type Activity or Application get the running ones. Not a test: run it with
 * mvn test -Dtest=UnityHost -Dcommands=FILE.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    @Test
    public void run() throws Exception {
        ActivityController<CustomActivity> controller = Robolectric.buildActivity(CustomActivity.class).setup();
        Activity activity = controller.get();
        Application app = activity.getApplication();
        StandInBillingService store = new StandInBillingService(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);

        for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
            String[] words = line.trim().split("\\s+");
            // A blank line splits to one empty word, hence the isBlank check; lines starting with
            // # are comments.
            if (line.isBlank() || words[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            switch (words[0]) {
                case "product":
                    // Takes a SKU, a price and a currency code, for example "product gold $0.99
                    // USD".
                    store.addProduct(words[1], words[2], words[3]);
                    continue;
                case "clipboard":
                    // Prints the text of the clipboard's first item.
                    System.out.println("clipboard: " + app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
                    continue;
                case "destroy":
                    controller.pause().stop().destroy();
                    // Passing the current threads as "before" means nothing is joined; this only
                    // drains what the teardown posted.
                    settle(Thread.getAllStackTraces().keySet());
                    continue;
            }
            // "channel" and "cloud" stand for the live instances; every other first word means a
            // static call with a null target.
            Object target = words[0].equals("channel") ? ChannelFactory.GetChannel(app)
                    : words[0].equals("cloud") ? CloudMessageManager.getCloudMessage(app) : null;
            // The first word chooses the class only for ChannelFactory and CloudMessageManager;
            // any other word falls back to Helper.
            Class<?> type = target != null ? target.getClass() : words[0].equals("ChannelFactory") ? ChannelFactory.class
                    : words[0].equals("CloudMessageManager") ? CloudMessageManager.class : Helper.class;
            Method method = null;
            List<Object> args = new ArrayList<>();
            // Takes the first public method with this name whose parameters use up every remaining
            // word: "channel Buy gold order-1" fills two parameters with "gold" and "order-1", and
            // Activity or Application parameters take no word.
            for (Method m : type.getMethods()) {
                if (!m.getName().equals(words[1])) continue;
                args.clear();
                int given = 2;
                for (Class<?> p : m.getParameterTypes()) {
                    if (p == Activity.class) args.add(activity);
                    else if (p == Application.class) args.add(app);
                    else if (given < words.length) args.add(words[given++]);
                }
                // Both checks are needed: every parameter got a value, and no words were left
                // over.
                if (args.size() == m.getParameterCount() && given == words.length) {
                    method = m;
                    break;
                }
            }
            if (method == null) throw new IllegalArgumentException("No such call: " + line);

            // Remembered so that a screen opened by this call can be recognised by identity
            // afterwards.
            ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
            // Snapshot taken before the call, so settle joins only threads the call starts, such
            // as the GCM token thread.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            Object result = method.invoke(target, args.toArray());
            settle(before);
            if (method.getReturnType() != void.class) System.out.println("returns: " + result);
            ShadowActivity.IntentSenderRequest opened = shadowOf(activity).getLastIntentSenderRequest();
            // A new screen is always answered with a cancel, which reaches the channel through the
            // activity's result.
            if (opened != null && opened != screen) {
                System.out.println("(Play's purchase screen: the user cancels)");
                shadowOf(activity).callOnActivityResult(opened.requestCode, Activity.RESULT_CANCELED, null);
                settle(before);
            }
        }
    }

    /** Waits for the threads started since "before", then runs what they and the call posted. */
    private static void settle(Set<Thread> before) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Each new non-daemon thread gets up to 5 s to finish; daemon threads are not waited
            // for.
            if (!before.contains(thread) && !thread.isDaemon()) thread.join(5000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
