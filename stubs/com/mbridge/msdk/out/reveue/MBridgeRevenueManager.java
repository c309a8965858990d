// Plain stand-in for Mintegral's MBridgeRevenueManager: track logs what it is given.
package com.mbridge.msdk.out.reveue;

import android.content.Context;
import android.util.Log;

public class MBridgeRevenueManager {
    private static final String TAG = "MBridgeRevenueManager";

    public static void track(Context context, MBridgeRevenueParamsEntityForTradPlus entity) {
        // Only logs; Mintegral's SDK reports the revenue.
        Log.d(TAG, "track " + entity);
    }
}
