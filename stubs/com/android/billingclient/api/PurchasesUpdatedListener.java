// Stand-in for the Google Play Billing library's PurchasesUpdatedListener (see BillingClient).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    /**
     * purchases is null unless the flow was paid.
     */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
