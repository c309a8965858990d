/*
 * Reads one manifest meta-data entry of the application held by ModuleProvider as text, null when
 * it is missing or unreadable.
 */
package com.fenvabex.utils;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.fenvabex.modules.ModuleProvider;

/**
 * Reads the application's manifest meta-data.
 */
public class MetaDataUtils {

    /**
     * The meta-data value under the name as a String, or null when absent. Values that aapt
     * stores as numbers or booleans come back as their String form.
     */
    public static String getValueCaseToString(String name) {
        Application application = ModuleProvider.get().getApplication();
        try {
            Bundle metaData = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // An app whose manifest declares no meta-data gets a null bundle.
            if (metaData == null) {
                return null;
            }
            Object value = metaData.get(name);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.D("meta-data " + name + " not found: " + e.getMessage());
            return null;
        }
    }
}
