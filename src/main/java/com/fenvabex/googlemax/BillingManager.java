/*
 * Sets up the Play billing when the activity starts. Each init builds one static BillingUtils and
 * makes it the purchase listener of the shared client that InitBillingClient keeps. BillingUtils
 * then gets its start-up query once that client connects.
 */
package com.fenvabex.googlemax;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.fenvabex.googlemax.bill.BillingUtils;
import com.fenvabex.googlemax.bill.InitBillingClient;

/**
 * Starts the billing: creates the BillingUtils of the launcher activity, builds and connects its
 * Play billing client and runs the start-up query. The game's C# side reaches that BillingUtils
 * through getBillingUtils() and hands in its IabJniCallbackInterface there.
 */
public class BillingManager {

    /**
     * Handed in by the game's C# side; receives every billing answer as a "##@##"-joined string.
     */
    public interface IabJniCallbackInterface {
        void callIabCSharpFunc(String message);
    }

    /**
     * Null until init has run; replaced on every later init.
     */
    private static BillingUtils sBillingUtils;

    /**
     * Each call replaces both the BillingUtils and the client held by InitBillingClient, so
     * purchase updates reach only the newest BillingUtils.
     */
    public static void init(Activity activity) {
        sBillingUtils = new BillingUtils(activity);
        InitBillingClient.getInstance().mBillingClient = BillingClient.newBuilder(activity)
                .setListener(sBillingUtils.mPurchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        // startQuery runs once the client is connected, so isProductDetailsSupported can answer.
        InitBillingClient.getInstance().executeServiceRequest(sBillingUtils::startQuery);
    }

    public static BillingUtils getBillingUtils() {
        return sBillingUtils;
    }
}
