/*
 * Checks the ValidatorPurchase cache of order ids awaiting validation. Four ids are cached and one
 * is removed, then getUnValidatorPurchase is asked about each purchase. It answers true while the
 * id is still cached. It adds the purchase to the caller's queue only when its product is in the
 * subscription or consumable list, so the entitlement no_ads answers true but is not queued.
 */
package com.fenvabex.googlemax.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The order ids awaiting validation, and the purchases they queue to be sent again.
 */
@RunWith(RobolectricTestRunner.class)
public class ValidatorPurchaseTest {

    @Test
    public void cachedOrderIdsAwaitValidationAndQueueOnlyConsumablesAndSubscriptions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each call registers an owned purchase with the application and returns it; the test
        // relies on the four getting distinct order ids.
        Purchase coins = BillingClient.addOwnedPurchaseForTesting(app, "coins_small");
        Purchase noAds = BillingClient.addOwnedPurchaseForTesting(app, "no_ads");
        Purchase vip = BillingClient.addOwnedPurchaseForTesting(app, "vip_weekly");
        Purchase validated = BillingClient.addOwnedPurchaseForTesting(app, "coins_large");
        for (Purchase purchase : Arrays.asList(coins, noAds, vip, validated)) {
            ValidatorPurchase.cacheUnValidatePurchaseID(purchase.getOrderId());
        }
        // Removing this id makes coins_large the already-validated case: it answers false and is
        // not queued even though it is a consumable.
        ValidatorPurchase.removeUnValidatePurchaseID(validated.getOrderId());
        List<String> subs = Arrays.asList("vip_weekly"), consumables = Arrays.asList("coins_small", "coins_large");
        List<Purchase> queue = new ArrayList<>();
        assertTrue(ValidatorPurchase.getUnValidatorPurchase(coins, subs, consumables, queue));
        assertTrue(ValidatorPurchase.getUnValidatorPurchase(noAds, subs, consumables, queue));
        assertTrue(ValidatorPurchase.getUnValidatorPurchase(vip, subs, consumables, queue));
        assertFalse(ValidatorPurchase.getUnValidatorPurchase(validated, subs, consumables, queue));
        // The queue keeps call order, so coins comes before vip.
        assertEquals(Arrays.asList(coins, vip), queue);
    }
}
