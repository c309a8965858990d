/*
 * Checks TPUtil.getRevenueString with the default locale set to Germany, whose decimal separator
 * is a comma, so locale-dependent formatting would fail.
 */
package com.fenvabex.librarytradplus.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/**
 * The revenue string that the 188 reports carry: six places at most, no trailing zeros, no
 * exponent, and a '.' separator whatever the locale.
 */
@RunWith(RobolectricTestRunner.class)
public class TPUtilTest {

    @Test
    public void revenueStringIsPlainAndRoundedToSixPlaces() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("0.0025", TPUtil.getRevenueString(0.0025));
            assertEquals("1", TPUtil.getRevenueString(1.0));
            // 0.0000016 rounds up at the sixth place to 0.000002.
            assertEquals("0.000002", TPUtil.getRevenueString(0.0000016));
            assertEquals("0.00005", TPUtil.getRevenueString(0.00005));
        } finally {
            // Restores the locale so later tests in the same JVM format normally.
            Locale.setDefault(locale);
        }
    }
}
