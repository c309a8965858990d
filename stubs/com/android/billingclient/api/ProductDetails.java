// Stand-in for the Google Play Billing library's ProductDetails: one entry of the stand-in's catalogue (see BillingClient).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * An in-app product has one one-time offer; a subscription has one offer of one pricing phase,
 * its subscription period.
 */
public final class ProductDetails {
    private final JSONObject mJson;

    ProductDetails(JSONObject json) {
        mJson = json;
    }

    public String getProductId() {
        return mJson.optString("productId");
    }

    public String getTitle() {
        return mJson.optString("title");
    }

    public String getDescription() {
        return mJson.optString("description");
    }

    /**
     * null for a subscription.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.SkuType.INAPP.equals(mJson.optString("type")) ? new OneTimePurchaseOfferDetails(mJson) : null;
    }

    /**
     * null for an in-app product.
     */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        // The list always holds one offer, and its pricing phases one phase, while the library
        // lists each base plan and offer with all its phases, such as a free trial followed by the
        // paid period.
        return BillingClient.SkuType.SUBS.equals(mJson.optString("type")) ? Collections.singletonList(new SubscriptionOfferDetails(mJson)) : null;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final JSONObject mJson;

        private OneTimePurchaseOfferDetails(JSONObject json) {
            mJson = json;
        }

        public String getFormattedPrice() {
            return mJson.optString("price");
        }

        public long getPriceAmountMicros() {
            return mJson.optLong("price_amount_micros");
        }

        public String getPriceCurrencyCode() {
            return mJson.optString("price_currency_code");
        }
    }

    public static final class SubscriptionOfferDetails {
        private final JSONObject mJson;

        private SubscriptionOfferDetails(JSONObject json) {
            mJson = json;
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases(mJson);
        }
    }

    public static final class PricingPhases {
        private final JSONObject mJson;

        private PricingPhases(JSONObject json) {
            mJson = json;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return Collections.singletonList(new PricingPhase(mJson));
        }
    }

    public static final class PricingPhase {
        private final JSONObject mJson;

        private PricingPhase(JSONObject json) {
            mJson = json;
        }

        public String getBillingPeriod() {
            return mJson.optString("subscriptionPeriod");
        }

        public String getFormattedPrice() {
            return mJson.optString("price");
        }

        public long getPriceAmountMicros() {
            return mJson.optLong("price_amount_micros");
        }

        public String getPriceCurrencyCode() {
            return mJson.optString("price_currency_code");
        }
    }
}
