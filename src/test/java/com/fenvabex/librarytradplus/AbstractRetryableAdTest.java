/*
 * Drives an anonymous AbstractRetryableAd on the looper of Constants.RETRY_HANDLER, where
 * ShadowLooper advances virtual time, and counts onExecute runs. It checks the following: a second
 * startRetry while one is pending adds nothing; the run lands at exactly 10 000 ms; after five
 * runs startRetry schedules nothing; cancelRetry clears the count.
 */
package com.fenvabex.librarytradplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * The retry rules that the ad classes rest on: one pending retry, run after the interval, and the
 * limit of six retries (max 5) until cancelRetry starts the count again.
 */
@RunWith(RobolectricTestRunner.class)
public class AbstractRetryableAdTest {

    private int runs;

    @Test
    public void retriesOneAtATimeAfterIntervalUpToLimit() {
        AbstractRetryableAd ad = new AbstractRetryableAd() {
            @Override
            protected void onExecute() {
                super.onExecute();
                runs++;
            }
        };
        // Retries run on this handler's looper, not the main looper, so time must be advanced
        // here.
        ShadowLooper looper = shadowOf(Constants.RETRY_HANDLER.getLooper());
        ad.startRetry();
        ad.startRetry();
        assertTrue(ad.isRetryTaskRunning());
        // Nothing runs at 9999 ms, and one more millisecond triggers the single pending run, which
        // pins the interval at 10 000 ms.
        looper.idleFor(Duration.ofMillis(9999));
        assertEquals(0, runs);
        looper.idleFor(Duration.ofMillis(1));
        assertEquals(1, runs);
        assertFalse(ad.isRetryTaskRunning());
        // Four more start-and-wait cycles bring the runs from one to five, and the limit is not
        // reported until the fifth has run.
        for (int i = 0; i < 4; i++) {
            assertFalse(ad.isReachMaxRetryTime());
            ad.startRetry();
            looper.idleFor(Duration.ofSeconds(10));
        }
        assertEquals(5, runs);
        assertTrue(ad.isReachMaxRetryTime());
        // At the limit startRetry leaves nothing pending, and waiting a full interval adds no run.
        ad.startRetry();
        assertFalse(ad.isRetryTaskRunning());
        looper.idleFor(Duration.ofSeconds(10));
        assertEquals(5, runs);
        // cancelRetry resets the count, so a sixth run can happen.
        ad.cancelRetry();
        assertFalse(ad.isReachMaxRetryTime());
        ad.startRetry();
        looper.idleFor(Duration.ofSeconds(10));
        assertEquals(6, runs);
    }
}
