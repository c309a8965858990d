/*
 * Links the store to the game's files and preferences. readLocalIabInfo sorts the product ids of
 * the bundled plist into consumable, entitlement and subscription lists, and writeCacheIabFile
 * dumps the queried details as one JSON array into the files dir. The two calc methods take a
 * subscription's billing period, find its first renewal after now through nextRenewalTime and
 * store both times through LBMaxUtil. Both detail shapes are handled, ProductDetails or
 * SkuDetails, chosen by the caller's flag or by which method is called.
 */
package com.fenvabex.googlemax.bill;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;
import com.fenvabex.googlemax.LBMaxUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The game's local product list (assets/productInfo.plist), the cache file of the queried product
 * details, and the subscription times kept in preferences.
 */
public class LocalIabInfoUtils {
    private static final String LOG_TAG = "WJUtils##FENVABEX_GP_IAB";
    /**
     * Read from the app's assets, not from the files dir.
     */
    private static final String PRODUCT_INFO_FILE = "productInfo.plist";
    /**
     * Lives in the files dir and is rewritten whole on every write.
     */
    private static final String IAB_CACHE_FILE = "productInfoCache.json";
    /**
     * This key and the next are written as decimal strings of epoch milliseconds; each
     * subscription processed overwrites both, so the last one wins.
     */
    private static final String SUBS_PURCHASE_TIME_KEY = "SubscriptionPurchaseTime";
    private static final String SUBS_EXPIRY_TIME_KEY = "SubscriptionExpiryTime";

    /**
     * Adds the product ids of the plist's Consumable, Entitlement and Subscription arrays to the
     * three lists.
     */
    public static void readLocalIabInfo(Activity activity, List<String> consumables, List<String> entitlements, List<String> subscriptions) {
        // A missing asset or broken XML is only logged; the lists keep whatever was added before
        // the failure.
        try (InputStream in = activity.getAssets().open(PRODUCT_INFO_FILE)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // The list that string elements currently go to; null means they belong to an unknown
            // key and are skipped.
            List<String> current = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                if ("key".equals(parser.getName())) {
                    // nextText leaves the parser on the key's end tag; the chosen list then takes
                    // every later string element until the next key. For example,
                    // <key>Consumable</key><array><string>coins_small</string></array> adds
                    // coins_small to consumables.
                    String key = parser.nextText().trim();
                    current = "Consumable".equals(key) ? consumables : "Entitlement".equals(key) ? entitlements : "Subscription".equals(key) ? subscriptions : null;
                } else if ("string".equals(parser.getName()) && current != null) {
                    // trim drops the whitespace and line breaks around an id written on its own
                    // line.
                    current.add(parser.nextText().trim());
                }
            }
        } catch (IOException | XmlPullParserException e) {
            Log.e(LOG_TAG, "Read " + PRODUCT_INFO_FILE + " failed: " + e.getMessage());
        }
    }

    /**
     * Writes each queried product's id, title, description, formatted price, price in micros and
     * currency code, as a JSON array, to a file in the app's files dir for the game to read. A
     * subscription is priced from the first pricing phase of its first offer.
     */
    public static void writeCacheIabFile(Activity activity, boolean productDetailsSupported,
                                         Map<String, ProductDetails> inAppProductDetails, Map<String, ProductDetails> subsProductDetails,
                                         Map<String, SkuDetails> inAppSkuDetails, Map<String, SkuDetails> subsSkuDetails) {
        // The whole array is built before the file is opened, so a build failure returns without
        // touching the previous file.
        JSONArray items = new JSONArray();
        try {
            // Only the pair of maps the flag selects is written; the other pair is ignored.
            if (productDetailsSupported) {
                for (ProductDetails details : inAppProductDetails.values()) {
                    // An in-app product takes its price from its one-time purchase offer.
                    ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
                    items.put(toJson(details.getProductId(), details.getTitle(), details.getDescription(), offer.getFormattedPrice(), offer.getPriceAmountMicros(), offer.getPriceCurrencyCode()));
                }
                for (ProductDetails details : subsProductDetails.values()) {
                    // Only the first pricing phase of the first offer, in the order the store
                    // lists them, is written; later phases' prices are not.
                    ProductDetails.PricingPhase phase = details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
                    items.put(toJson(details.getProductId(), details.getTitle(), details.getDescription(), phase.getFormattedPrice(), phase.getPriceAmountMicros(), phase.getPriceCurrencyCode()));
                }
            } else {
                // Without ProductDetails, the in-app SKUs are written before the subscription
                // SKUs, in the same loop.
                for (Map<String, SkuDetails> map : Arrays.asList(inAppSkuDetails, subsSkuDetails)) {
                    for (SkuDetails details : map.values()) {
                        items.put(toJson(details.getSku(), details.getTitle(), details.getDescription(), details.getPrice(), details.getPriceAmountMicros(), details.getPriceCurrencyCode()));
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Build " + IAB_CACHE_FILE + " failed: " + e.getMessage());
            return;
        }
        // FileOutputStream truncates the old file, so the game only sees the latest query.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), IAB_CACHE_FILE))) {
            out.write(items.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(LOG_TAG, "Write " + IAB_CACHE_FILE + " failed: " + e.getMessage());
        }
    }

    /**
     * The keys are put in this order; the tests compare whole objects as text in this order.
     */
    private static JSONObject toJson(String productId, String title, String description, String price, long priceAmountMicros, String currencyCode) throws JSONException {
        return new JSONObject()
                .put("productId", productId)
                .put("title", title)
                .put("description", description)
                .put("price", price)
                .put("priceAmountMicros", priceAmountMicros)
                .put("priceCurrencyCode", currencyCode);
    }

    /**
     * Stores the purchase time and the first renewal after now; the billing period is the last
     * pricing phase's of the subscription's first offer.
     */
    public static void calcSubscriptionExpiryTimeForProduct(Activity activity, Map<String, ProductDetails> subsProductDetails, Purchase purchase, String skuId) {
        ProductDetails details = subsProductDetails.get(skuId);
        // A sku without queried details stores nothing and leaves any earlier stored times in
        // place.
        if (details == null) return;
        // Unlike the price, which comes from the first phase, the period is taken from the last
        // phase of the first offer.
        List<ProductDetails.PricingPhase> phases = details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();
        storeSubscriptionTimes(activity, purchase.getPurchaseTime(), phases.get(phases.size() - 1).getBillingPeriod());
    }

    /**
     * Stores the purchase time and the first renewal after now, from the subscription period.
     */
    public static void calcSubscriptionExpiryTime(Activity activity, Map<String, SkuDetails> subsSkuDetails, Purchase purchase, String skuId) {
        SkuDetails details = subsSkuDetails.get(skuId);
        if (details == null) return;
        storeSubscriptionTimes(activity, purchase.getPurchaseTime(), details.getSubscriptionPeriod());
    }

    private static void storeSubscriptionTimes(Context context, long purchaseTime, String billingPeriod) {
        // now is read once here, so both stored values refer to the same moment.
        long expiryTime = nextRenewalTime(purchaseTime, billingPeriod, System.currentTimeMillis());
        LBMaxUtil.writeSharedPreferences(context, SUBS_PURCHASE_TIME_KEY, String.valueOf(purchaseTime));
        LBMaxUtil.writeSharedPreferences(context, SUBS_EXPIRY_TIME_KEY, String.valueOf(expiryTime));
    }

    /**
     * The first renewal after now of a subscription bought at purchaseTime with an ISO-8601 billing
     * period such as P1W, P1M or P1Y. Each renewal is counted from the purchase time (in UTC), so a
     * monthly one bought on the 31st renews on the last day of shorter months and on the 31st
     * again. A period with no years, months, weeks or days gives the purchase time.
     */
    private static long nextRenewalTime(long purchaseTime, String billingPeriod, long now) {
        int[] amounts = new int[4]; // years, months, weeks, days
        // Picks every number-and-unit pair, so P1Y2M gives years 1 and months 2; the leading P and
        // any letter outside YMWD are ignored.
        Matcher matcher = Pattern.compile("(\\d+)([YMWD])").matcher(billingPeriod);
        while (matcher.find()) {
            // A unit that appears twice is summed.
            amounts["YMWD".indexOf(matcher.group(2))] += Integer.parseInt(matcher.group(1));
        }
        // Without this guard the loop would never end, because the renewal would stay at the
        // purchase time and never pass now.
        if (amounts[0] + amounts[1] + amounts[2] + amounts[3] == 0) return purchaseTime;
        Calendar renewal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Tries renewal 1, 2, 3 and so on. For example, a purchase made 10 days before now with
        // P1W: count 1 lands 3 days ago, which is not after now; count 2 lands 4 days ahead and is
        // returned.
        for (int count = 1; ; count++) {
            // Each count restarts from the purchase so that day clamping doesn't drift. Jan 31
            // plus one month clamps to the end of February, and another month from that would give
            // Mar 28, but two months from the purchase gives Mar 31.
            renewal.setTimeInMillis(purchaseTime);
            renewal.add(Calendar.YEAR, amounts[0] * count);
            renewal.add(Calendar.MONTH, amounts[1] * count);
            // Weeks are counted as 7 days and added together with the days.
            renewal.add(Calendar.DAY_OF_MONTH, (amounts[2] * 7 + amounts[3]) * count);
            // Strictly after now, so a renewal falling exactly on now moves on to the next one.
            if (renewal.getTimeInMillis() > now) return renewal.getTimeInMillis();
        }
    }
}
