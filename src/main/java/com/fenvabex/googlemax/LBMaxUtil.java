/*
 * Billing helpers: an OK dialog that can be called from any thread, and string preferences in one
 * private file. LocalIabInfoUtils and ValidatorPurchase share that file for subscription times and
 * pending order ids.
 */
package com.fenvabex.googlemax;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/**
 * Dialogs and preferences of the billing. Every preference lives in one file.
 */
public class LBMaxUtil {
    private static final String PREFERENCES_NAME = "LBMaxPreferences";

    /**
     * Shows a dialog with the title, the message and an OK button, on the UI thread.
     */
    public static void alert(final Activity activity, final String title, final String msg) {
        // Posting to the UI thread lets billing callbacks on other threads call this; a null
        // button listener just dismisses the dialog.
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .show());
    }

    public static void writeSharedPreferences(Context context, String key, String value) {
        // apply writes to disk in the background but updates the in-memory values at once, so a
        // read right after sees the new value.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String readSharedPreferences(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
    }
}
