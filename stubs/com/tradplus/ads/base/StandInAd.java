// Plain stand-in for the TradPlus SDK (no class of the SDK): the load logic its stand-in ad classes share, and the fill settings a test can change.
package com.tradplus.ads.base;

import android.os.Handler;
import android.os.Looper;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * One ad unit's cache. A load answers later on the main looper, never inside load(): the unit
 * fills (the ad is ready and onLoaded gets its TPAdInfo) or, when set not to fill, onLoadFailed
 * gets a TPAdError. A load asked while another is pending is answered by that one.
 */
public abstract class StandInAd {

    /** The source network that every fill names. */
    public static final String SOURCE_NAME = "StandInNetwork";
    /** The eCPM of a fill unless a test sets one for the unit. */
    public static final String DEFAULT_ECPM = "2.5";
    /** The error code of a load that does not fill. */
    public static final int NO_FILL = 3;

    private static final Map<String, Boolean> FILLS = new HashMap<>();
    private static final Map<String, String> ECPMS = new HashMap<>();

    /**
     * Whether the loads of the unit fill; every unit fills until this says otherwise.
     */
    public static void setFill(String unitId, boolean fills) {
        FILLS.put(unitId, fills);
    }

    /**
     * The eCPM (a String, as TPAdInfo carries it) of the unit's fills.
     */
    public static void setEcpm(String unitId, String ecpm) {
        ECPMS.put(unitId, ecpm);
    }

    /**
     * Back to every unit filling with DEFAULT_ECPM.
     */
    public static void reset() {
        FILLS.clear();
        ECPMS.clear();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String format;
    private String unitId;
    private TPAdInfo readyAd;
    private boolean loading;

    protected StandInAd(String format) {
        this.format = format;
    }

    public void load(String unitId) {
        this.unitId = unitId;
        if (loading) {
            return;
        }
        loading = true;
        handler.post(() -> {
            loading = false;
            Boolean fills = FILLS.get(this.unitId);
            // The real SDK asks ad networks; here the fill depends only on setFill, and every fill
            // names SOURCE_NAME.
            if (fills == null || fills) {
                TPAdInfo info = new TPAdInfo();
                info.tpAdUnitId = this.unitId;
                info.adSourceName = SOURCE_NAME;
                info.ecpm = ECPMS.containsKey(this.unitId) ? ECPMS.get(this.unitId) : DEFAULT_ECPM;
                info.format = format;
                readyAd = info;
                onLoaded(info);
            } else {
                onLoadFailed(new TPAdError(NO_FILL, "no fill for " + this.unitId));
            }
        });
    }

    public boolean isReady() {
        return readyAd != null;
    }

    /**
     * The ready ad's info, which stays ready (a banner keeps its ad); null when not ready.
     */
    public TPAdInfo peek() {
        return readyAd;
    }

    /**
     * The ready ad's info for a show, after which it is not ready until loaded again; null when
     * not ready.
     */
    public TPAdInfo take() {
        TPAdInfo info = readyAd;
        readyAd = null;
        return info;
    }

    /**
     * Drops the pending load answer and the ready ad.
     */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        loading = false;
        readyAd = null;
    }

    protected abstract void onLoaded(TPAdInfo info);

    protected abstract void onLoadFailed(TPAdError error);
}
