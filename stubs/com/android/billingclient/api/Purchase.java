// Stand-in for the Google Play Billing library's Purchase: a purchase held by the stand-in's store (see BillingClient).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mJson;

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    /**
     * jsonPurchaseInfo holds orderId, packageName, productIds (an array), purchaseTime,
     * purchaseState (a PurchaseState value), purchaseToken and acknowledged.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mJson = new JSONObject(jsonPurchaseInfo);
    }

    /**
     * Only the productIds array is read, while the library falls back to a single productId field
     * when the array is absent.
     */
    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray productIds = mJson.optJSONArray("productIds");
        for (int i = 0; productIds != null && i < productIds.length(); i++) {
            products.add(productIds.optString(i));
        }
        return products;
    }

    public int getPurchaseState() {
        return mJson.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    }

    public String getOrderId() {
        return mJson.optString("orderId", null);
    }

    public String getPurchaseToken() {
        return mJson.optString("purchaseToken");
    }

    public String getPackageName() {
        return mJson.optString("packageName");
    }

    public long getPurchaseTime() {
        return mJson.optLong("purchaseTime");
    }

    public boolean isAcknowledged() {
        return mJson.optBoolean("acknowledged");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
