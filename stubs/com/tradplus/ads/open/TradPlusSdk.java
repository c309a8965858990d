// Plain stand-in for the TradPlus SDK's TradPlusSdk class.
package com.tradplus.ads.open;

import android.content.Context;

/**
 * Initialisation of the SDK.
 */
public class TradPlusSdk {

    private static boolean sIsInit;
    private static TradPlusInitListener sInitListener;

    public interface TradPlusInitListener {
        void onInitSuccess();
    }

    public static boolean getIsInit() {
        return sIsInit;
    }

    public static void setTradPlusInitListener(TradPlusInitListener listener) {
        sInitListener = listener;
    }

    /**
     * Marks the SDK initialised and tells the init listener.
     */
    public static void initSdk(Context context, String appId) {
        // Only a listener set before this call is told, and at once.
        sIsInit = true;
        if (sInitListener != null) {
            sInitListener.onInitSuccess();
        }
    }
}
