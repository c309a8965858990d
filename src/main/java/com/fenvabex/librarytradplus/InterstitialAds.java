/*
 * Wraps one TradPlus interstitial: the constructor starts loading, showInterstitial shows a ready
 * ad or requests another load, and listener callbacks forward events to native code and AppsFlyer.
 * Failed loads go through the inherited retry scheduling, and a successful load cancels it. After
 * each close, revenue is reported and doCacheCheck reloads the next ad when no retry is pending or
 * the retries are used up.
 */
package com.fenvabex.librarytradplus;

import android.app.Activity;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerAdNetworkEventType;
import com.appsflyer.AppsFlyerLib;
import com.fenvabex.ads.CDCalculator;
import com.fenvabex.ads.IGameInterstitial;
import com.fenvabex.librarytradplus.utils.TPUtil;
import com.fenvabex.utils.LogUtils;
import com.mbridge.msdk.out.reveue.MBridgeRevenueManager;
import com.mbridge.msdk.out.reveue.MBridgeRevenueParamsEntityForTradPlus;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.interstitial.InterstitialAdListener;
import com.tradplus.ads.open.interstitial.TPInterstitial;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import wj.utils.WJUtils;

public class InterstitialAds extends AbstractRetryableAd implements IGameInterstitial {

    private Activity mActivity;
    private TPInterstitial mTPInterstitial;
    private boolean interstitialDisPlayed = false;
    private boolean interNext = false;
    /**
     * Wall-clock millis of the last close, zero before any ad has closed.
     */
    private long interstitialTime;

    public InterstitialAds(Activity context, String interstitialId) {
        mActivity = context;
        loadInterstitial(interstitialId);
    }

    private void loadInterstitial(String interstitialId) {
        // An invalid ID leaves mTPInterstitial null, so show, destroy and cache checks do nothing
        // and readiness is false.
        if (!Validator.idIsValid(interstitialId)) {
            TPUtil.tpLogDebug("Interstitialid:" + Validator.idIsValid(interstitialId));
            return;
        }
        TPUtil.tpLogDebug("Start Caching Interstitial. Interstitial ID :" + interstitialId);
        mTPInterstitial = new TPInterstitial(mActivity, interstitialId);
        mTPInterstitial.loadAd();
        mTPInterstitial.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(TPAdInfo tpAdInfo) {
                TPUtil.tpLogDebug("onAdLoaded: " + "Interstitial广告" + tpAdInfo.adSourceName + "广告加载了");
                WJUtils.sendMessageToCpp(182, 0, tpAdInfo.adSourceName);
                // A successful load resets the retry count and drops any pending retry.
                cancelRetry();
            }

            @Override
            public void onAdClicked(TPAdInfo tpAdInfo) {
                TPUtil.tpLogDebug("onAdClicked: " + "Interstitial广告" + tpAdInfo.adSourceName + "广告点击了");
                TPUtil.tpLogDebug("IntersitialClick---AdNetwork:" + tpAdInfo.adSourceName);
                // Click code 122 is shared with the banner; the number before the bar marks the
                // format, 2 here and 1 for the banner.
                WJUtils.sendMessageToCpp(122, 0, 2 + "|" + tpAdInfo.adSourceName);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("AdNetwork", tpAdInfo.adSourceName);
                map.put("Ecpm", tpAdInfo.ecpm);
                AppsFlyerLib.getInstance()
                        .logEvent(mActivity.getApplicationContext(), "IntersitialClick", map);
            }

            @Override
            public void onAdImpression(TPAdInfo tpAdInfo) {
                // Set on impression and again at video end, and cleared only on close.
                interstitialDisPlayed = true;
                TPUtil.tpLogDebug("onAdImpression: " + "Interstitial广告" + tpAdInfo.adSourceName + "广告展示了");
                TPUtil.tpLogDebug("InterstitialShow---AdNetwork:" + tpAdInfo.adSourceName);
                WJUtils.sendMessageToCpp(119, 0, tpAdInfo.adSourceName);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("AdNetwork", tpAdInfo.adSourceName);
                map.put("Ecpm", tpAdInfo.ecpm);
                AppsFlyerLib.getInstance()
                        .logEvent(mActivity.getApplicationContext(), "InterstitialShow", map);
                MBridgeRevenueParamsEntityForTradPlus trackManagerEntity = new MBridgeRevenueParamsEntityForTradPlus(
                        "AppsFlyer", AppsFlyerLib.getInstance().getAppsFlyerUID(mActivity));
                trackManagerEntity.setTradPlusAdInfo(TPUtil.toString(tpAdInfo));
                trackManagerEntity.setDspInfo("dspname", "dspinfo");
                MBridgeRevenueManager.track(mActivity, trackManagerEntity);
                LogUtils.D("MUnityDataReceiver send event success");
                TPUtil.sendFireBaseImpressionAction(mActivity, tpAdInfo);
            }

            @Override
            public void onAdFailed(TPAdError tpAdError) {
                TPUtil.tpLogDebug("onAdFailed: " + "Interstitial广告" + tpAdError.getErrorMsg());
                // Schedules onExecute after the retry interval while the count allows; once it
                // passes the limit this does nothing, and doCacheCheck must restart loading.
                startRetry();
            }

            @Override
            public void onAdClosed(TPAdInfo tpAdInfo) {
                interstitialDisPlayed = false;
                // The close time is stored before reporting so interstitialTime() reflects this
                // close.
                interstitialTime = System.currentTimeMillis();
                TPUtil.tpLogDebug("onAdClosed: " + "Interstitial广告" + tpAdInfo.adSourceName + "广告关闭了");
                WJUtils.sendMessageToCpp(120, 0, tpAdInfo.adSourceName);
                TPUtil.afLogAdRevenue(tpAdInfo, AppsFlyerAdNetworkEventType.INTERSTITIAL.toString());
                JSONObject jsonObject = new JSONObject();
                try {
                    // Interstitial revenue uses format 2 (the banner uses 1) and is reported on
                    // close rather than on impression; the ecpm is divided by 1000 the same way,
                    // so "4" becomes 0.004.
                    jsonObject.put("adFormat", 2);
                    if (!TextUtils.isEmpty(tpAdInfo.ecpm)) {
                        jsonObject.put("adRevenue", TPUtil.getRevenueString(Double.parseDouble(tpAdInfo.ecpm) / 1000.0));
                    } else {
                        jsonObject.put("adRevenue", "0");
                    }
                    jsonObject.put("adCurrency", "USD");
                    jsonObject.put("adNetwork", tpAdInfo.adSourceName);
                    TPUtil.tpLogDebug("Inters Revenue:" + jsonObject);
                    WJUtils.sendMessageToCpp(TradPlusModule._ACTION_VOID_CALLBACK_AD_REVENUE, 0, jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Starts loading the next ad right after this one closes.
                doCacheCheck();
            }

            @Override
            public void onAdVideoError(TPAdInfo tpAdInfo, TPAdError tpAdError) {
                TPUtil.tpLogDebug("onAdVideoError: " + "Interstitial广告" + tpAdInfo.adSourceName + "广告展示失败了");
            }

            @Override
            public void onAdVideoStart(TPAdInfo tpAdInfo) {
                TPUtil.tpLogDebug("onAdVideoStart: " + "Interstitial广告" + tpAdInfo.adSourceName + "广告开始播放了");
            }

            @Override
            public void onAdVideoEnd(TPAdInfo tpAdInfo) {
                interstitialDisPlayed = true;
                TPUtil.tpLogDebug("onAdVideoEnd: " + "Interstitial广告" + tpAdInfo.adSourceName + "广告播放结束了");
            }
        });
    }

    @Override
    public void doCacheCheck() {
        // Skips while a retry is pending, unless the count has already passed the limit. With the
        // defaults, after six failed retries the count is 6, so this reloads, and cancelRetry
        // first resets the count to 0.
        if (!isRetryTaskRunning() || isReachMaxRetryTime()) {
            if (mTPInterstitial != null && !mTPInterstitial.isReady()) {
                cancelRetry();
                mTPInterstitial.loadAd();
            }
        }
    }

    @Override
    protected void onExecute() {
        // Reloads without calling super, so the running flag stays set after the task fires until
        // cancelRetry clears it; doCacheCheck therefore waits for a load result or the retry
        // limit.
        mTPInterstitial.loadAd();
    }

    @Override
    public void showInterstitial() {
        if (mTPInterstitial == null) {
            return;
        }
        if (mTPInterstitial.isReady()) {
            TPUtil.tpLogDebug("Show Interstitial");
            mTPInterstitial.showAd(mActivity, null);
        } else {
            TPUtil.tpLogDebug("Interstitial Not Ready");
            // A show request while not ready triggers a load instead; onAdLoaded does not show the
            // ad when that load finishes.
            mTPInterstitial.loadAd();
        }
    }

    @Override
    public void destroyInterstitial() {
        if (mTPInterstitial != null) {
            mTPInterstitial.onDestroy();
        }
    }

    @Override
    public boolean isInterstitialReady() {
        // False when the ID was invalid, since no ad object exists.
        return mTPInterstitial != null && mTPInterstitial.isReady();
    }

    public boolean isInterstitialDisPlayed() {
        return interstitialDisPlayed;
    }

    public long interstitialTime() {
        return interstitialTime;
    }

    @Override
    public void setCDCalculator(CDCalculator cdCalculator) {

    }
}
