// Plain stand-in for the TradPlus SDK's PxUtils class.
package com.tradplus.ads.common.util;

import android.content.Context;

/**
 * Unit conversions with the display density.
 */
public class PxUtils {

    /**
     * dp to px, rounded to the nearest pixel: 50 dp at density 2.0 gives 100.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
