// Stand-in for the Google Play Billing client together with the Play Store behind it: a catalogue from catalogue.json, flows unpaid unless a test pays.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's state, the owned purchases and whether the next flow is paid, lives in the app's
 * own preferences file "BillingStandInStore": it outlives a client, as a store does, and goes with
 * the app's data. Every answer comes later on the main looper, where the state also changes.
 */
public class BillingClient {
    private static final String STORE_PREFS = "BillingStandInStore";
    private static final String OWNED_KEY = "owned";
    private static final String NEXT_FLOW_PAID_KEY = "nextFlowPaid";
    private static JSONArray sCatalogue;

    private final Context mContext;
    private final PurchasesUpdatedListener mPurchasesUpdatedListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mConnected;

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
        String PRODUCT_DETAILS = "fff";
    }

    private BillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        mContext = context;
        mPurchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Nothing is checked here; the library's build throws when no purchases-updated listener
         * was set.
         */
        public BillingClient build() {
            return new BillingClient(mContext, mListener);
        }
    }

    public boolean isReady() {
        return mConnected;
    }

    /**
     * The connection always succeeds and onBillingServiceDisconnected is never called, while the
     * library can fail or drop its connection.
     */
    public void startConnection(BillingClientStateListener listener) {
        answerLater(() -> {
            mConnected = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public BillingResult isFeatureSupported(String feature) {
        // Any feature counts as supported once connected, while the library answers
        // FEATURE_NOT_SUPPORTED for features the device's Play Store lacks.
        return result(mConnected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    /**
     * None of the asynchronous calls checks mConnected, while the library answers
     * SERVICE_DISCONNECTED before a connection is set up.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        answerLater(() -> {
            List<ProductDetails> productDetailsList = new ArrayList<>();
            for (QueryProductDetailsParams.Product product : params.productList) {
                JSONObject entry = findInCatalogue(product.productId, product.productType);
                if (entry != null) productDetailsList.add(new ProductDetails(entry));
            }
            listener.onProductDetailsResponse(result(BillingResponseCode.OK), productDetailsList);
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        answerLater(() -> {
            List<SkuDetails> skuDetailsList = new ArrayList<>();
            for (String sku : params.skusList) {
                JSONObject entry = findInCatalogue(sku, params.type);
                if (entry != null) skuDetailsList.add(new SkuDetails(entry.toString()));
            }
            listener.onSkuDetailsResponse(result(BillingResponseCode.OK), skuDetailsList);
        });
    }

    /**
     * Answers the owned purchases whose product is of the asked type.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        answerLater(() -> {
            List<Purchase> purchases = new ArrayList<>();
            JSONArray owned = readOwned(mContext);
            for (int i = 0; i < owned.length(); i++) {
                JSONObject purchase = owned.getJSONObject(i);
                if (findInCatalogue(purchase.getJSONArray("productIds").getString(0), params.productType) != null) {
                    purchases.add(new Purchase(purchase.toString(), ""));
                }
            }
            listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases);
        });
    }

    /**
     * The flow answers ITEM_ALREADY_OWNED while the product is owned, else USER_CANCELED, unless a
     * test made it paid: then it answers OK with a new PURCHASED purchase, now owned.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        answerLater(() -> {
            SharedPreferences store = store(mContext);
            boolean paid = store.getBoolean(NEXT_FLOW_PAID_KEY, false);
            store.edit().remove(NEXT_FLOW_PAID_KEY).apply();
            JSONArray owned = readOwned(mContext);
            for (int i = 0; i < owned.length(); i++) {
                if (owned.getJSONObject(i).getJSONArray("productIds").getString(0).equals(params.productId)) {
                    mPurchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
                    return;
                }
            }
            if (!paid) {
                mPurchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                return;
            }
            Purchase purchase = addOwnedPurchaseForTesting(mContext, params.productId);
            mPurchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
        });
        // The activity is ignored and no purchase screen is shown; this first answer is OK even
        // when not connected, where the library answers SERVICE_DISCONNECTED.
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        answerLater(() -> {
            JSONArray owned = readOwned(mContext);
            int index = indexOfToken(owned, params.purchaseToken);
            if (index >= 0) {
                owned.remove(index);
                writeOwned(mContext, owned);
            }
            listener.onConsumeResponse(result(index >= 0 ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        answerLater(() -> {
            JSONArray owned = readOwned(mContext);
            int index = indexOfToken(owned, params.purchaseToken);
            if (index >= 0) {
                owned.getJSONObject(index).put("acknowledged", true);
                writeOwned(mContext, owned);
            }
            listener.onAcknowledgePurchaseResponse(result(index >= 0 ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
        });
    }

    /**
     * For tests only (no main code calls it): the next billing flow of this app is paid.
     */
    public static void setNextFlowPaidForTesting(Context context) {
        store(context).edit().putBoolean(NEXT_FLOW_PAID_KEY, true).apply();
    }

    /**
     * For tests only (no main code calls it; a paid flow uses it too): the store holds a new
     * PURCHASED, unacknowledged purchase of the product, which is returned.
     */
    public static Purchase addOwnedPurchaseForTesting(Context context, String productId) throws JSONException {
        JSONObject purchase = new JSONObject()
                .put("orderId", "GPA." + UUID.randomUUID())
                .put("packageName", context.getPackageName())
                .put("productIds", new JSONArray().put(productId))
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                .put("purchaseToken", UUID.randomUUID().toString())
                .put("acknowledged", false);
        writeOwned(context, readOwned(context).put(purchase));
        return new Purchase(purchase.toString(), "");
    }

    private interface StoreTask {
        void run() throws JSONException;
    }

    private void answerLater(StoreTask task) {
        mMainHandler.post(() -> {
            try {
                task.run();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "");
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences(STORE_PREFS, Context.MODE_PRIVATE);
    }

    private static JSONArray readOwned(Context context) throws JSONException {
        return new JSONArray(store(context).getString(OWNED_KEY, "[]"));
    }

    private static void writeOwned(Context context, JSONArray owned) {
        store(context).edit().putString(OWNED_KEY, owned.toString()).apply();
    }

    private static int indexOfToken(JSONArray owned, String purchaseToken) throws JSONException {
        for (int i = 0; i < owned.length(); i++) {
            if (owned.getJSONObject(i).getString("purchaseToken").equals(purchaseToken)) return i;
        }
        return -1;
    }

    private static synchronized JSONObject findInCatalogue(String productId, String productType) throws JSONException {
        if (sCatalogue == null) {
            try (Scanner scanner = new Scanner(BillingClient.class.getResourceAsStream("catalogue.json"), "UTF-8")) {
                sCatalogue = new JSONArray(scanner.useDelimiter("\\A").next());
            }
        }
        for (int i = 0; i < sCatalogue.length(); i++) {
            JSONObject entry = sCatalogue.getJSONObject(i);
            if (entry.getString("productId").equals(productId) && entry.getString("type").equals(productType)) return entry;
        }
        return null;
    }
}
