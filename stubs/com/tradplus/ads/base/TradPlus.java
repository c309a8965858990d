// Plain stand-in for the TradPlus SDK's TradPlus class.
package com.tradplus.ads.base;

import android.content.Context;

/**
 * Privacy settings of the SDK.
 */
public class TradPlus {

    private static boolean sPrivacyUserAgree;

    /**
     * Keeps the user's consent to personalised ads.
     */
    public static void setPrivacyUserAgree(Context context, boolean agree) {
        sPrivacyUserAgree = agree;
    }

    public static boolean isPrivacyUserAgree() {
        return sPrivacyUserAgree;
    }
}
