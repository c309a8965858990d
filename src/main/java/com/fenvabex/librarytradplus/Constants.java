/*
 * Holds the log tag and the one Handler on which every ad retry is posted.
 */
package com.fenvabex.librarytradplus;

import android.os.Handler;

public final class Constants {

    public static final String TAG = "WJUtils-Ads";
    public static final Handler RETRY_HANDLER = new Handler();

    public static class Api {}
}
