/*
 * One shared instance that keeps booleans and strings in the app's sp_utils preferences, reached
 * through ModuleProvider, so ModuleProvider.init must run first.
 */
package com.fenvabex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvabex.modules.ModuleProvider;

/**
 * Key-value settings of the plug-in library, kept in one SharedPreferences file of the app.
 */
public class SPUtils {

    private static final String SP_NAME = "sp_utils";
    private static SPUtils sInstance;

    /**
     * Lazily created; it holds no state of its own.
     */
    public static SPUtils getInstance() {
        if (sInstance == null) {
            sInstance = new SPUtils();
        }
        return sInstance;
    }

    /**
     * The file is looked up on every call, so it always belongs to the current application.
     */
    private SharedPreferences getSP() {
        return ModuleProvider.get().getApplication().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public void put(String key, boolean value) {
        // apply saves in the background, and the value can be read at once.
        getSP().edit().putBoolean(key, value).apply();
    }

    public void put(String key, String value) {
        getSP().edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        // An unset key reads as false.
        return getSP().getBoolean(key, false);
    }

    public String getString(String key, String defaultValue) {
        return getSP().getString(key, defaultValue);
    }
}
