// Plain stand-in for AppsFlyer's AppsFlyerLib: an install id kept in the app's preferences, and events logged.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final String PREFS_NAME = "appsflyer-data";
    private static final String KEY_UID = "AF_INSTALLATION_ID";
    private static final AppsFlyerLib sInstance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return sInstance;
    }

    /**
     * The install id: made once, on the first call, and kept in the app's preferences.
     */
    public String getAppsFlyerUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uid = preferences.getString(KEY_UID, null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_UID, uid).apply();
        }
        return uid;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        // The event is only written to logcat, while the library sends it to AppsFlyer's servers.
        Log.d(TAG, "logEvent " + eventName + " " + eventValues);
    }

    public void logAdRevenue(AFAdRevenueData adRevenueData, Map<String, Object> additionalParameters) {
        Log.d(TAG, "logAdRevenue " + adRevenueData + " " + additionalParameters);
    }

    public void validateAndLogInAppPurchase(Context context, String publicKey, String signature, String purchaseData,
                                            String price, String currency, Map<String, String> additionalParameters) {
        // The public key is ignored and nothing is validated, while the library checks the
        // purchase with AppsFlyer's servers before logging it.
        Log.d(TAG, "validateAndLogInAppPurchase price=" + price + " currency=" + currency
                + " purchaseData=" + purchaseData + " signature=" + signature + " " + additionalParameters);
    }
}
