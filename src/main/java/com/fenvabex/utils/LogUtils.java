/*
 * Writes debug lines to logcat under the plug-in's single tag.
 */
package com.fenvabex.utils;

import android.util.Log;

/**
 * Debug log of the plug-in library, under one tag.
 */
public class LogUtils {

    private static final String TAG = "WJUtils";

    public static void D(String msg) {
        Log.d(TAG, msg);
    }
}
