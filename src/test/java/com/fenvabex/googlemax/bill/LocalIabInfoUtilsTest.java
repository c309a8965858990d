/*
 * Checks two LocalIabInfoUtils helpers. readLocalIabInfo fills three caller-supplied lists with
 * product ids, and the order matters. calcSubscriptionExpiryTime writes the purchase time and the
 * computed expiry into shared preferences as decimal millisecond strings, which the test reads
 * back through LBMaxUtil. The expected expiry comes from a UTC Calendar advanced from the purchase
 * time by whole billing periods.
 */
package com.fenvabex.googlemax.bill;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.fenvabex.googlemax.LBMaxUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The product list read from the plist, and the subscription expiry counted from the billing period.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalIabInfoUtilsTest {
    /**
     * One set-up activity per test instance serves as the Context for the plist read and for the
     * preferences the expiry is written to.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void readLocalIabInfoSortsThePlistIntoItsThreeKinds() {
        // The lists start empty, so each assertion sees exactly what readLocalIabInfo appended, in
        // the order it appended it.
        List<String> consumables = new ArrayList<>(), entitlements = new ArrayList<>(), subscriptions = new ArrayList<>();
        LocalIabInfoUtils.readLocalIabInfo(activity, consumables, entitlements, subscriptions);
        assertEquals(Arrays.asList("coins_small", "coins_medium", "coins_large"), consumables);
        assertEquals(Arrays.asList("no_ads", "decor_bundle"), entitlements);
        assertEquals(Arrays.asList("vip_weekly", "vip_monthly"), subscriptions);
    }

    @Test
    public void subscriptionExpiryIsTheFirstRenewalAfterNow() throws Exception {
        // Worked cases: a week bought 10 days ago has renewals at day 7 (past) and day 14
        // (future), so 14 days; 45 days ago one month has passed but two months are ahead, so 2
        // months; 400 days ago one year has passed, so 2 years.
        long day = 86_400_000L, now = System.currentTimeMillis();
        assertExpiry("P1W", now - 10 * day, Calendar.DAY_OF_MONTH, 14);
        assertExpiry("P1M", now - 45 * day, Calendar.MONTH, 2);
        assertExpiry("P1Y", now - 400 * day, Calendar.YEAR, 2);
    }

    private void assertExpiry(String period, long purchaseTime, int field, int amount) throws Exception {
        // Only productId and subscriptionPeriod are set; the period is an ISO 8601 duration, and
        // the map key matches the sku argument "vip".
        SkuDetails details = new SkuDetails(new JSONObject().put("productId", "vip").put("subscriptionPeriod", period).toString());
        // The purchase JSON carries only purchaseTime, with an empty signature.
        Purchase purchase = new Purchase(new JSONObject().put("purchaseTime", purchaseTime).toString(), "");
        LocalIabInfoUtils.calcSubscriptionExpiryTime(activity, Collections.singletonMap("vip", details), purchase, "vip");
        // Adding MONTH or YEAR on a Calendar moves by calendar lengths, not by a fixed number of
        // milliseconds, and UTC keeps daylight-saving shifts out of the expected value.
        Calendar renewal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        renewal.setTimeInMillis(purchaseTime);
        renewal.add(field, amount);
        assertEquals(String.valueOf(purchaseTime), LBMaxUtil.readSharedPreferences(activity, "SubscriptionPurchaseTime", null));
        // The period is the assertion message, so a failure names which of the three cases broke.
        assertEquals(period, String.valueOf(renewal.getTimeInMillis()), LBMaxUtil.readSharedPreferences(activity, "SubscriptionExpiryTime", null));
    }
}
