/*
 * Converts dp to pixels using the application's display density.
 */
package com.fenvabex.utils;

import com.fenvabex.modules.ModuleProvider;

/**
 * Unit conversions with the display density of the application.
 */
public class ConvertUtils {

    /**
     * dp to px, rounded to the nearest pixel: 50 dp at density 3.0 gives 150.
     */
    public static int dip2px(float dpValue) {
        final float scale = ModuleProvider.get().getApplication().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds the value: 50 dp at density 2.625 gives 131.75, so
        // 131.
        return (int) (dpValue * scale + 0.5f);
    }
}
