// Plain stand-in for Facebook Audience Network's AdSettings: keeps and logs the data processing options.
package com.facebook.ads;

import android.util.Log;

import java.util.Arrays;

public class AdSettings {
    private static final String TAG = "AdSettings";
    private static String[] sDataProcessingOptions;

    public static void setDataProcessingOptions(String[] dataProcessingOptions) {
        sDataProcessingOptions = dataProcessingOptions;
        Log.d(TAG, "setDataProcessingOptions " + Arrays.toString(dataProcessingOptions));
    }

    /**
     * The options last set, null until the first call.
     */
    public static String[] getDataProcessingOptions() {
        return sDataProcessingOptions;
    }
}
