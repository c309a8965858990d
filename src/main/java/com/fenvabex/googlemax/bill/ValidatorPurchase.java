/*
 * Keeps the purchase state that must survive a restart and talks to outside services. The sku of
 * the flow in progress and the comma-joined set of order ids not yet validated live in LBMaxUtil's
 * preferences. fenvabexGoogleServices POSTs a purchase on a worker thread and answers on the main
 * thread, and afPurchaseEvent logs a validated purchase with AppsFlyer. getUnValidatorPurchase
 * lets a restart find the pending purchases and queue them for sending again.
 */
package com.fenvabex.googlemax.bill;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.appsflyer.AppsFlyerLib;
import com.fenvabex.googlemax.LBMaxUtil;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.utils.MetaDataUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Validation of purchases on the game maker's server, the purchases still awaiting it (kept in
 * preferences so that they outlive the app), and their report to AppsFlyer.
 */
public class ValidatorPurchase {
    /**
     * Holds the sku of the purchase flow in progress.
     */
    private static final String PURCHASE_ID_KEY = "ValidatorPurchaseID";
    /**
     * Holds the order ids awaiting validation, joined with commas.
     */
    private static final String UNVALIDATE_ORDER_IDS_KEY = "UnValidatePurchaseIDs";
    /**
     * The manifest meta-data name whose value is the validation server's URL.
     */
    private static final String VALIDATION_SERVER_URL_KEY = "VALIDATION_SERVER_URL";

    /**
     * Comes from ModuleProvider, so these methods need ModuleProvider.init to have run first.
     */
    private static Context getContext() {
        return ModuleProvider.get().getApplication();
    }

    /**
     * Answers whether the purchase's order id awaits validation; if it does, a consumable or
     * subscription purchase is queued into validatorPurchases to be sent again.
     */
    public static boolean getUnValidatorPurchase(Purchase purchase, List<String> subsIds, List<String> consumableIds, List<Purchase> validatorPurchases) {
        // A purchase that is not pending answers false and queues nothing.
        if (!getUnValidatePurchaseIDs().contains(purchase.getOrderId())) return false;
        for (String skuId : purchase.getProducts()) {
            // Only consumables and subscriptions are queued; a pending entitlement-only purchase
            // is not queued but still answers true.
            if (subsIds.contains(skuId) || consumableIds.contains(skuId)) {
                validatorPurchases.add(purchase);
                // The break queues a purchase once, even when several of its products match.
                break;
            }
        }
        return true;
    }

    /**
     * The sku of the purchase flow in progress, "" when none.
     */
    public static String getPurchaseID() {
        return LBMaxUtil.readSharedPreferences(getContext(), PURCHASE_ID_KEY, "");
    }

    public static void cachePurchaseID(String skuId) {
        LBMaxUtil.writeSharedPreferences(getContext(), PURCHASE_ID_KEY, skuId);
    }

    /**
     * Synchronized so that two updates made through this class read, change and write the set one
     * after the other, and neither loses the other's id; an id added twice appears once.
     */
    public static synchronized void cacheUnValidatePurchaseID(String orderId) {
        Set<String> orderIds = getUnValidatePurchaseIDs();
        orderIds.add(orderId);
        // The joined order follows the HashSet, not the order of insertion.
        LBMaxUtil.writeSharedPreferences(getContext(), UNVALIDATE_ORDER_IDS_KEY, TextUtils.join(",", orderIds));
    }

    public static synchronized void removeUnValidatePurchaseID(String orderId) {
        Set<String> orderIds = getUnValidatePurchaseIDs();
        orderIds.remove(orderId);
        // Removing an id that is not there just rewrites the same list.
        LBMaxUtil.writeSharedPreferences(getContext(), UNVALIDATE_ORDER_IDS_KEY, TextUtils.join(",", orderIds));
    }

    private static Set<String> getUnValidatePurchaseIDs() {
        // An empty preference splits into no entries, giving an empty set; "a,b" gives {a, b}.
        return new HashSet<>(Arrays.asList(TextUtils.split(LBMaxUtil.readSharedPreferences(getContext(), UNVALIDATE_ORDER_IDS_KEY, ""), ",")));
    }

    /**
     * POSTs the purchase as JSON to the validation server named by the manifest's
     * VALIDATION_SERVER_URL meta-data, off the main thread. The body of a 2xx answer goes to
     * onSuccess, any other answer or failure to onFailure, both on the main thread.
     */
    public static void fenvabexGoogleServices(String packageName, String productId, String purchaseToken, String currency, float amount, BillingUtils.ValidatorCallback callback) {
        // The URL is read on the caller's thread; if it is null, the failure happens inside the
        // worker and reaches onFailure.
        final String serverUrl = MetaDataUtils.getValueCaseToString(VALIDATION_SERVER_URL_KEY);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // The network work runs off the main thread, where Android forbids network access.
        new Thread(() -> {
            try {
                JSONObject request = new JSONObject()
                        .put("packageName", packageName)
                        .put("productId", productId)
                        .put("purchaseToken", purchaseToken)
                        .put("currency", currency)
                        .put("amount", Float.valueOf(amount));
                HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                // Needed before getOutputStream can send the JSON body.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.toString().getBytes(StandardCharsets.UTF_8));
                }
                int responseCode = connection.getResponseCode();
                // Integer division keeps only the hundreds: 204 gives 2 and passes, 302 gives 3
                // and fails.
                if (responseCode / 100 != 2) {
                    throw new IOException("Validation server answered HTTP " + responseCode);
                }
                StringBuilder response = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    // Lines are joined without separators.
                    for (String line; (line = reader.readLine()) != null; ) {
                        response.append(line);
                    }
                }
                // The body is fully read before posting, so the callback only gets a finished
                // string on the main looper.
                mainHandler.post(() -> callback.onSuccess(response.toString()));
            } catch (Exception e) {
                // Every exception ends up here: a bad or missing URL, a refused connection, or a
                // non-2xx answer.
                mainHandler.post(() -> callback.onFailure(e));
            }
        }).start();
    }

    /**
     * Reports a validated purchase to AppsFlyer, priced usdAmount in USD. The product id is the
     * purchase's own, which also holds for a subscription whose in-app details are absent.
     */
    public static void afPurchaseEvent(Activity activity, String publicKey, ProductDetails productDetails, Purchase purchase, String usdAmount) {
        // The details are not used; both public overloads go to the private method.
        afPurchaseEvent(activity, publicKey, purchase, usdAmount);
    }

    public static void afPurchaseEvent(Activity activity, String publicKey, SkuDetails skuDetails, Purchase purchase, String usdAmount) {
        afPurchaseEvent(activity, publicKey, purchase, usdAmount);
    }

    private static void afPurchaseEvent(Activity activity, String publicKey, Purchase purchase, String usdAmount) {
        Map<String, String> additionalParameters = new HashMap<>();
        // Only the first product of a purchase with several products is reported.
        additionalParameters.put("productId", purchase.getProducts().get(0));
        // The signature and the original purchase JSON are handed over for checking against
        // publicKey; the currency is always USD.
        AppsFlyerLib.getInstance().validateAndLogInAppPurchase(activity.getApplicationContext(), publicKey,
                purchase.getSignature(), purchase.getOriginalJson(), usdAmount, "USD", additionalParameters);
    }
}
