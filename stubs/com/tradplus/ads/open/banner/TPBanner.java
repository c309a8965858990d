// Plain stand-in for the TradPlus SDK's TPBanner class.
package com.tradplus.ads.open.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.tradplus.ads.base.StandInAd;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;

/**
 * A banner view. A loaded banner waits for showAd, which puts a plain solid placeholder into the
 * view and delivers the impression. The banner stays loaded.
 */
public class TPBanner extends FrameLayout {

    private final StandInAd ad;
    private final View bannerView;
    private BannerAdListener listener;

    public TPBanner(Context context) {
        super(context);
        bannerView = new View(context);
        bannerView.setBackgroundColor(Color.LTGRAY);
        ad = new StandInAd("Banner") {
            @Override
            protected void onLoaded(TPAdInfo info) {
                if (listener != null) {
                    listener.onAdLoaded(info);
                }
            }

            @Override
            protected void onLoadFailed(TPAdError error) {
                if (listener != null) {
                    listener.onAdLoadFailed(error);
                }
            }
        };
    }

    public void setAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    /**
     * The stand-in never shows a banner by itself, so there is nothing to turn off.
     */
    public void closeAutoShow() {
    }

    public void loadAd(String adUnitId) {
        ad.load(adUnitId);
    }

    /**
     * Does nothing when no ad is loaded.
     */
    public void showAd() {
        // No creative is fetched, so the view is a grey placeholder, and click and close events
        // never come.
        TPAdInfo info = ad.peek();
        if (info == null) {
            return;
        }
        if (bannerView.getParent() == null) {
            addView(bannerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        if (listener != null) {
            listener.onAdImpression(info);
        }
    }

    public void onDestroy() {
        ad.destroy();
        removeAllViews();
        listener = null;
    }
}
