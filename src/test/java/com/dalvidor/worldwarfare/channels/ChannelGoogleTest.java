/*
 * Robolectric tests of the Google Play channel against StandInBillingService, bound in place of
 * Play's billing service and stocked with two products. Each test resets ChannelFactory's cached
 * channel and captures stdout, then reads the Unity messages printed there after draining the main
 * looper. The channel is given a key that is not a valid Play key, so no purchase can pass
 * verification. Tests cover channel choice by package, a query held back until connected, a
 * missing store, the buy flow, unverified owned purchases, refresh on broadcast and cleanup on
 * destroy.
 */
package com.dalvidor.worldwarfare.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.dalvidor.worldwarfare.channels.google.ChannelGoogle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ChannelGoogleTest {
    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;
    private ActivityController<CustomActivity> controller;
    private Application app;
    private StandInBillingService store;
    private IChannel channel;

    @Before
    public void setUp() throws Exception {
        // The factory's cached channel outlives a test in the same sandbox.
        Field cached = ChannelFactory.class.getDeclaredField("mChannelInstance");
        cached.setAccessible(true);
        // Without this, a channel initialised with an earlier test's activity would be reused.
        cached.set(null, null);

        controller = Robolectric.buildActivity(CustomActivity.class).setup();
        app = controller.get().getApplication();
        store = new StandInBillingService(app);
        store.addProduct("gold", "$0.99", "USD");
        store.addProduct("gems", "HK$38.00", "HKD");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), store);
        channel = ChannelFactory.GetChannel(app);
        // "not-a-play-key" does not decode to an RSA key, so verifyPurchase returns false for
        // every purchase, forged or not.
        channel.Init(controller.get(), "not-a-play-key", "Shop");
        stdout = System.out;
        // Output is captured only after setup, so the tests see just the messages their own calls
        // produce.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restoreOut() {
        System.setOut(stdout);
    }

    private String messages() {
        // Idling first runs the posted setup callback, queries and consumes, so their messages are
        // in the buffer before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return out.toString();
    }

    private void connect() {
        channel.ConnectToStore();
        messages();
    }

    @Test
    public void picksTheGooglePlayChannelByPackage() {
        assertTrue(channel instanceof ChannelGoogle);
        assertSame(channel, ChannelFactory.GetChannel(app));
        // Gives this package's channel id, while another package gets an empty id, as checked
        // below.
        assertEquals("001001003", ChannelFactory.GetChannelId(app));
        Application other = new Application() {
            @Override
            public String getPackageName() {
                return "com.dalvidor.worldwarfare.amazon";
            }
        };
        assertEquals("", ChannelFactory.GetChannelId(other));
    }

    @Test
    public void connectsThenAnswersTheHeldBackQueryInRequestOrder() {
        // Sent before connecting; the expected answer lists gems then gold in request order,
        // leaves out "unknown", and shows localPrice without the currency sign ("HK$38.00" becomes
        // "38.00").
        channel.QueryInventory("gems,unknown,gold");
        channel.ConnectToStore();
        String m = messages();
        assertTrue(m.contains("Shop.OnConnectToStoreFinished {\"retCode\":0,"));
        assertTrue(m.contains("Shop.OnQueryInventoryFinished {\"inventory\":[{\"id\":\"gems\",\"localCurrencyCode\":\"HKD\","
                + "\"localPrice\":\"38.00\"},{\"id\":\"gold\",\"localCurrencyCode\":\"USD\",\"localPrice\":\"0.99\"}],\"retCode\":0,"));
        // The held-back query must be answered after the connect result, not before it.
        assertTrue(m.indexOf("OnConnectToStoreFinished") < m.indexOf("OnQueryInventoryFinished"));
    }

    @Test
    public void withoutPlayStoreConnectFailsAndQueriesAnswer2() {
        // Makes bindService return false, so setup fails with BILLING_UNAVAILABLE (3), and later
        // queries are expected to answer 2.
        shadowOf(app).declareActionUnbindable(BIND);
        connect();
        assertTrue(messages().contains("OnConnectToStoreFinished {\"retCode\":3,"));
        channel.QueryInventory("gold");
        assertTrue(messages().contains("OnQueryInventoryFinished {\"retCode\":2,"));
    }

    @Test
    public void buyNeedsAConnectionAndAVerifiedPurchase() {
        // Buying before connecting must fail at once with code 1, and no purchase screen is
        // opened.
        channel.Buy("gold", "order-1");
        assertTrue(messages().contains("OnPurchaseFinished {\"retCode\":1,\"message\":\"Not connected to store\"}"));

        connect();
        ShadowActivity activity = shadowOf(controller.get());
        channel.Buy("gold", "order-2");
        // The order-3 result below reuses this request code, so the test relies on Buy using the
        // same code each time.
        int requestCode = activity.getLastIntentSenderRequest().requestCode;
        activity.callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        assertTrue(messages().contains("OnPurchaseFinished {\"retCode\":1,\"message\":\"User canceled.\"}"));

        channel.Buy("gold", "order-3");
        // RESULT_OK with RESPONSE_CODE 0 gets past the earlier checks in handleActivityResult,
        // leaving the signature check to give -1003.
        Intent forged = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "forged")
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gold\",\"developerPayload\":\"order-3\"}");
        activity.callOnActivityResult(requestCode, Activity.RESULT_OK, forged);
        String m = messages();
        assertTrue(m.contains("OnPurchaseFinished {\"retCode\":-1003,"));
        assertFalse(m.contains("OnPurchaseFinished {\"retCode\":0,"));
    }

    @Test
    public void unverifiedOwnedPurchaseIsNeitherReportedNorConsumed() throws Exception {
        // Owned purchase whose signature cannot verify, so queryInventory leaves it out.
        store.addOwnedPurchase("gold", "order-9", "forged");
        connect();
        channel.QueryInventory("gold");
        assertFalse(messages().contains("OnPurchaseFinished"));
        channel.FinishTransaction("gold");
        messages();
        // The store still lists one owned purchase, so FinishTransaction did not consume the
        // purchase that was left out.
        assertEquals(1, store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size());
    }

    @Test
    public void purchasesUpdatedBroadcastQueriesUntilDisconnected() {
        connect();
        // The broadcast triggers a query that answers an empty inventory, since nothing is owned
        // and no SKUs were asked for.
        app.sendBroadcast(new Intent(PURCHASES_UPDATED));
        assertTrue(messages().contains("OnQueryInventoryFinished {\"inventory\":[],\"retCode\":0,"));

        channel.DisconnectToStore();
        // Reset so that only output after the disconnect is checked.
        out.reset();
        app.sendBroadcast(new Intent(PURCHASES_UPDATED));
        assertFalse(messages().contains("OnQueryInventoryFinished"));
        channel.QueryInventory("gold");
        assertTrue(messages().contains("OnQueryInventoryFinished {\"retCode\":2,"));
    }

    @Test
    public void destroyingTheActivityCleansTheChannel() {
        connect();
        controller.pause().stop().destroy();
        // Exactly one connection was unbound, the billing service connection that destroying the
        // activity released.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        out.reset();
        app.sendBroadcast(new Intent(PURCHASES_UPDATED));
        assertFalse(messages().contains("OnQueryInventoryFinished"));
        // The cached channel is cleaned again when a recreated activity is destroyed.
        Robolectric.buildActivity(CustomActivity.class).setup().destroy();
    }
}
