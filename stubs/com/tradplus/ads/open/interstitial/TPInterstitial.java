// Plain stand-in for the TradPlus SDK's TPInterstitial class.
package com.tradplus.ads.open.interstitial;

import android.app.Activity;
import android.content.Context;

import com.tradplus.ads.base.StandInAd;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;

/**
 * An interstitial unit. A show plays through at once: impression, then close.
 */
public class TPInterstitial {

    private final String adUnitId;
    private final StandInAd ad;
    private InterstitialAdListener listener;

    public TPInterstitial(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
        ad = new StandInAd("Interstitial") {
            @Override
            protected void onLoaded(TPAdInfo info) {
                if (listener != null) {
                    listener.onAdLoaded(info);
                }
            }

            @Override
            protected void onLoadFailed(TPAdError error) {
                if (listener != null) {
                    listener.onAdFailed(error);
                }
            }
        };
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        ad.load(adUnitId);
    }

    public boolean isReady() {
        return ad.isReady();
    }

    /**
     * Does nothing when no ad is ready.
     */
    public void showAd(Activity activity, String sceneId) {
        TPAdInfo info = ad.take();
        if (info == null) {
            return;
        }
        info.sceneId = sceneId;
        // Nothing is displayed and activity is ignored; click and video events never come, and
        // close follows without waiting for the user.
        if (listener != null) {
            listener.onAdImpression(info);
            listener.onAdClosed(info);
        }
    }

    public void onDestroy() {
        ad.destroy();
        listener = null;
    }
}
