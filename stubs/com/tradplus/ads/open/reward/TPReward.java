// Plain stand-in for the TradPlus SDK's TPReward class.
package com.tradplus.ads.open.reward;

import android.app.Activity;
import android.content.Context;

import com.tradplus.ads.base.StandInAd;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.LoadAdEveryLayerListener;

/**
 * A rewarded unit. A show plays through at once: impression, reward, then close.
 */
public class TPReward {

    private final String adUnitId;
    private final StandInAd ad;
    private RewardAdListener listener;
    private LoadAdEveryLayerListener allAdLoadListener;

    public TPReward(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
        ad = new StandInAd("Rewarded") {
            @Override
            protected void onLoaded(TPAdInfo info) {
                if (listener != null) {
                    listener.onAdLoaded(info);
                }
                // Only onAdAllLoaded reaches the layer listener; the SDK also reports each layer
                // and bidding step.
                if (allAdLoadListener != null) {
                    allAdLoadListener.onAdAllLoaded(true);
                }
            }

            @Override
            protected void onLoadFailed(TPAdError error) {
                if (listener != null) {
                    listener.onAdFailed(error);
                }
                if (allAdLoadListener != null) {
                    allAdLoadListener.onAdAllLoaded(false);
                }
            }
        };
    }

    public void setAdListener(RewardAdListener listener) {
        this.listener = listener;
    }

    public void setAllAdLoadListener(LoadAdEveryLayerListener allAdLoadListener) {
        this.allAdLoadListener = allAdLoadListener;
    }

    public void loadAd() {
        ad.load(adUnitId);
    }

    public boolean isReady() {
        return ad.isReady();
    }

    /**
     * The stand-in keeps no scenario statistics, so there is nothing to record.
     */
    public void entryAdScenario(String sceneId) {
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
        // Nothing is shown, and the reward comes without a video being watched; click and video
        // events never come.
        if (listener != null) {
            listener.onAdImpression(info);
            listener.onAdReward(info);
            listener.onAdClosed(info);
        }
    }

    public void onDestroy() {
        ad.destroy();
        listener = null;
        allAdLoadListener = null;
    }
}
