/*
 * Keeps one Play billing client for the whole app and holds requests until it is connected.
 * BillingManager.init sets the client; after that, work handed to executeServiceRequest runs at
 * once or after a successful connection.
 */
package com.fenvabex.googlemax.bill;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

/**
 * Holds the app's one Play billing client and runs requests on it once it is connected.
 */
public class InitBillingClient {
    private static final String LOG_TAG = "WJUtils##FENVABEX_GP_IAB";
    private static InitBillingClient sInstance;

    /**
     * Set by BillingManager.init; executeServiceRequest dereferences it, so it must be set first.
     */
    public BillingClient mBillingClient;

    public static synchronized InitBillingClient getInstance() {
        if (sInstance == null) {
            sInstance = new InitBillingClient();
        }
        return sInstance;
    }

    /**
     * Runs the request at once when the client is connected, else connects first and runs it when
     * the connection succeeds. A failed connection drops the request.
     */
    public void executeServiceRequest(final Runnable runnable) {
        if (mBillingClient.isReady()) {
            runnable.run();
            return;
        }
        // Each call made while disconnected starts its own connection; the request runs in the
        // listener's callback, and only when setup answers OK.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(LOG_TAG, "Billing Setup Finished : " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    runnable.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logged: nothing reconnects here, but the next executeServiceRequest finds
                // the client not ready and connects again.
                Log.w(LOG_TAG, "Billing Service Disconnected.");
            }
        });
    }
}
