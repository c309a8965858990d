/*
 * Robolectric tests of the billing as the game's C# side sees it. Each test creates MainActivity,
 * which builds BillingUtils, hooks the message list in as the C# callback, drives BillingUtils and
 * finds the "##@##" answers by their numeric prefix. Store answers and validation results arrive
 * on the main looper, which waitFor runs by hand. The store's ownership is read back from its
 * preferences, and ValidationServer is started only where a server must answer.
 */
package com.fenvabex.googlemax.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.fenvabex.googlemax.BillingManager;
import com.fenvabex.googlemax.LBMaxUtil;
import com.fenvabex.iap.billing.R;
import com.pelbelix.unpacking.cozy.decor.pocket.life.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import validationserver.ValidationServer;

/**
 * The billing's jobs as the game's C# side meets them: the launcher activity starts the billing on
 * the stand-in store, the test calls BillingUtils as C# does and reads the "##@##" answers.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingUtilsTest {
    /**
     * Answers may be added from other threads while message iterates, which a CopyOnWriteArrayList
     * allows without a ConcurrentModificationException.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private Application app;
    /**
     * Fetched from BillingManager after the activity is created, as C# does.
     */
    private BillingUtils billing;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Stops any server a test started, so the next test begins with none listening; the
        // no-server test depends on that.
        ValidationServer.stop();
    }

    @Test
    public void startUpSyncReportsNoEntitlement() throws Exception {
        start();
        // With nothing owned, the start-up answer names no entitlement.
        assertEquals("12100##@##NoEntitlement", message("12100"));
    }

    @Test
    public void startUpSyncReportsOwnedEntitlement() throws Exception {
        start("no_ads");
        // An owned entitlement is reported by its sku.
        assertEquals("12100##@##no_ads", message("12100"));
    }

    @Test
    public void startUpWritesProductCacheFile() throws Exception {
        start();
        String cache = new String(Files.readAllBytes(new File(app.getFilesDir(), "productInfoCache.json").toPath()), StandardCharsets.UTF_8);
        // One entry for each queried product, seven in all.
        assertEquals(7, new JSONArray(cache).length());
        // The micros are the price times one million: $0.99 gives 990000. The whole object is
        // matched as text, so the key order matters.
        assertTrue(cache, cache.contains("{\"productId\":\"coins_small\",\"title\":\"Small Coin Pack\",\"description\":\"500 coins\",\"price\":\"$0.99\",\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"USD\"}"));
        // A subscription is priced from its first pricing phase: $5.99 gives 5990000.
        assertTrue(cache, cache.contains("{\"productId\":\"vip_monthly\",\"title\":\"VIP Monthly\",\"description\":\"VIP rewards every month\",\"price\":\"$5.99\",\"priceAmountMicros\":5990000,\"priceCurrencyCode\":\"USD\"}"));
    }

    @Test
    public void startUpStoresSubscriptionExpiry() throws Exception {
        // Owned before start, so the start-up query stores its times.
        Purchase vip = BillingClient.addOwnedPurchaseForTesting(app, "vip_monthly");
        start();
        Calendar renewal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        renewal.setTimeInMillis(vip.getPurchaseTime());
        // The first renewal, one month after the purchase, is already after now because the
        // purchase was just made.
        renewal.add(Calendar.MONTH, 1);
        assertEquals(String.valueOf(vip.getPurchaseTime()), pref("SubscriptionPurchaseTime"));
        assertEquals(String.valueOf(renewal.getTimeInMillis()), pref("SubscriptionExpiryTime"));
    }

    @Test
    public void unpaidPurchaseAlertsAndReportsUserCancelled() throws Exception {
        start();
        // Without setNextFlowPaidForTesting the flow ends unpaid.
        billing.initiatePurchaseFlow("coins_small");
        // Result 100, then the sku.
        assertEquals("12110##@##100##@##coins_small", await("12110"));
        assertAlert(R.string.purchase_fail_title, R.string.purchase_fail_msg);
    }

    @Test
    public void unknownSkuReportsOther() throws Exception {
        start();
        billing.initiatePurchaseFlow("gems_huge");
        // Read with message, not await: the answer must already be in when initiatePurchaseFlow
        // returns, with no looper run.
        assertEquals("12110##@##400##@##gems_huge", message("12110"));
    }

    @Test
    public void ownedEntitlementAlertsAndReportsRepeatedPurchase() throws Exception {
        start("no_ads");
        billing.initiatePurchaseFlow("no_ads");
        // Buying an owned entitlement again answers 1 and shows the owned alert.
        assertEquals("12110##@##1##@##no_ads", await("12110"));
        assertAlert(R.string.purchase_success_title, R.string.purchase_owned_msg);
    }

    @Test
    public void ownedConsumableReportsRepeatedPurchaseThenIsConsumed() throws Exception {
        start("coins_small");
        billing.initiatePurchaseFlow("coins_small");
        assertEquals("12110##@##1##@##coins_small", await("12110"));
        // An owned consumable shows no alert; it is then consumed in the store, which waitFor
        // watches for.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        waitFor(() -> !owns("coins_small"));
    }

    @Test
    public void paidPurchaseRefusedByServerIsConsumedAndForgotten() throws Exception {
        ValidationServer.start(ValidationServer.DEFAULT_PORT);
        start();
        BillingClient.setNextFlowPaidForTesting(app);
        billing.initiatePurchaseFlow("coins_small");
        // Result 200: the purchase is then consumed and is no longer pending.
        assertEquals("12110##@##200##@##coins_small", await("12110"));
        waitFor(() -> !owns("coins_small"));
        // The order id is dropped from the pending list; an empty set joins to an empty string.
        assertEquals("", pref("UnValidatePurchaseIDs"));
    }

    @Test
    public void paidPurchaseWithNoServerIsKeptAndResent() throws Exception {
        start();
        BillingClient.setNextFlowPaidForTesting(app);
        billing.initiatePurchaseFlow("coins_small");
        // With no server the POST fails, which gives 210; the purchase stays owned and its order
        // id stays pending.
        assertEquals("12110##@##210##@##coins_small", await("12110"));
        assertTrue(owns("coins_small"));
        assertTrue(pref("UnValidatePurchaseIDs").startsWith("GPA."));
        // Cleared so that the await below matches the new 12110 answer, not the earlier one.
        messages.clear();
        ValidationServer.start(ValidationServer.DEFAULT_PORT);
        // Sends the pending purchase again, now that a server answers.
        billing.validateUnfinishedTransaction();
        assertEquals("12110##@##200##@##coins_small", await("12110"));
        waitFor(() -> !owns("coins_small"));
    }

    @Test
    public void nothingPendingReportsNoUnfinishedTransaction() throws Exception {
        start();
        billing.validateUnfinishedTransaction();
        // Nothing pending gives 220 with an empty sku field.
        assertEquals("12110##@##220##@##", message("12110"));
    }

    @Test
    public void checkSubscriptionStatusReportsStoredExpiry() throws Exception {
        ActivityController<MainActivity> activity = create("vip_weekly");
        billing.checkSubscriptionStatus(); // the store has not answered: nothing is stored yet
        assertEquals("12200##@##0", message("12200"));
        messages.clear();
        // The start-up sync stores the expiry of the owned weekly subscription.
        launch(activity);
        billing.checkSubscriptionStatus();
        // The stored expiry is the first weekly renewal after now, so it lies in the future.
        assertTrue(Long.parseLong(pref("SubscriptionExpiryTime")) > System.currentTimeMillis());
        assertEquals("12200##@##" + pref("SubscriptionExpiryTime"), message("12200"));
    }

    @Test
    public void paidSubscriptionRefusedByServerIsReported() throws Exception {
        ValidationServer.start(ValidationServer.DEFAULT_PORT);
        start();
        BillingClient.setNextFlowPaidForTesting(app);
        billing.initiatePurchaseFlow("vip_weekly");
        assertEquals("12110##@##200##@##vip_weekly", await("12110"));
        billing.checkSubscriptionStatus();
        // After the refusal, the status check answers -1.
        assertEquals("12200##@##-1", await("12200"));
    }

    /**
     * Creates the launcher activity, with the products owned in the store, and hands in C#'s
     * callback; nothing posted to the main looper has run yet.
     */
    private ActivityController<MainActivity> create(String... owned) throws Exception {
        // The purchases exist in the store before the activity does, so the start-up query finds
        // them.
        for (String productId : owned) {
            BillingClient.addOwnedPurchaseForTesting(app, productId);
        }
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).create();
        billing = BillingManager.getBillingUtils();
        // Hooked in before the main looper runs, so no start-up answer is missed.
        billing.setIabJniCallback(messages::add);
        return activity;
    }

    /**
     * Takes the activity on to visible, as setup() does, and waits for the start-up sync.
     */
    private void launch(ActivityController<MainActivity> activity) throws InterruptedException {
        activity.start().postCreate(null).resume().visible();
        // The 12100 answer marks the end of the start-up sync.
        await("12100");
    }

    private void start(String... owned) throws Exception {
        launch(create(owned));
    }

    private void assertAlert(int title, int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(title), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
    }

    private String pref(String key) {
        // Null for an unset key, so a missing value fails an equality check.
        return LBMaxUtil.readSharedPreferences(app, key, null);
    }

    private boolean owns(String productId) {
        // Matching the id in quotes keeps coins_small from matching a longer id that starts with
        // it.
        return app.getSharedPreferences("BillingStandInStore", 0).getString("owned", "[]").contains("\"" + productId + "\"");
    }

    private String message(String prefix) {
        for (String message : messages) {
            // The first message with the prefix in arrival order; null when there is none.
            if (message.startsWith(prefix)) return message;
        }
        return null;
    }

    private String await(String prefix) throws InterruptedException {
        waitFor(() -> message(prefix) != null);
        return message(prefix);
    }

    /**
     * Runs the main looper, where the store and the validation answer, until done; a few seconds
     * at most.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of a 20 ms sleep plus looper work; on a timeout the failure text lists
        // every message received.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out; C# got " + messages, i < 200);
            // Runs everything posted to the main looper, where the store's and the validation's
            // answers land.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
