/*
 * Schedules delayed reloads for an ad after failures. startRetry bumps a counter and posts one
 * shared task on Constants.RETRY_HANDLER after the retry interval. The task calls onExecute, which
 * subclasses override to reload, and cancelRetry resets the counter and removes any pending task.
 */
package com.fenvabex.librarytradplus;

public abstract class AbstractRetryableAd {

    private int currentRetryCount;
    private int maxRetryCount;
    private long retryInterval;
    private boolean retryTaskRunning;
    private Runnable retryTask;

    public AbstractRetryableAd() {
        maxRetryCount = getMaxRetryCount();
        retryInterval = getRetryInterval();
        retryTask = () -> onExecute();
    }

    public boolean isRetryTaskRunning() {
        return retryTaskRunning;
    }

    public boolean isReachMaxRetryTime() {
        // With the defaults, counts 0 through 5 each let startRetry post, so six posts happen and
        // this turns true at count 6.
        return currentRetryCount > maxRetryCount;
    }

    protected void onExecute() {
        retryTaskRunning = false;
    }

    protected void startRetry() {
        if (currentRetryCount <= maxRetryCount) {
            currentRetryCount ++;
            // Removing before posting keeps at most one pending run of this task.
            Constants.RETRY_HANDLER.removeCallbacks(retryTask);
            Constants.RETRY_HANDLER.postDelayed(retryTask, retryInterval);
            retryTaskRunning = true;
        }
    }

    protected void cancelRetry() {
        currentRetryCount = 0;
        Constants.RETRY_HANDLER.removeCallbacks(retryTask);
        retryTaskRunning = false;
    }

    protected int getMaxRetryCount() {
        return 5;
    }

    protected long getRetryInterval() {
        return 10 * 1000;
    }
}
