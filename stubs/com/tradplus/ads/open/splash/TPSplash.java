// Plain stand-in for the TradPlus SDK's TPSplash class.
package com.tradplus.ads.open.splash;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.tradplus.ads.base.StandInAd;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.base.bean.TPBaseAd;

/**
 * A splash unit. A show puts a plain placeholder view into the container and closes itself
 * CLOSE_DELAY_MS later on the main looper, removing the view.
 */
public class TPSplash {

    public static final long CLOSE_DELAY_MS = 3000;

    private final Context context;
    private final String adUnitId;
    private final StandInAd ad;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SplashAdListener listener;
    private View splashView;

    public TPSplash(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
        ad = new StandInAd("Splash") {
            @Override
            protected void onLoaded(TPAdInfo info) {
                if (listener != null) {
                    listener.onAdLoaded(info, new TPBaseAd());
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

    public void setAdListener(SplashAdListener listener) {
        this.listener = listener;
    }

    /**
     * Loads into the cache; the stand-in shows only through showAd, so the container is not used.
     */
    public void loadAd(ViewGroup container) {
        ad.load(adUnitId);
    }

    public boolean isReady() {
        return ad.isReady();
    }

    /**
     * Does nothing when no ad is ready.
     */
    public void showAd(ViewGroup container) {
        final TPAdInfo info = ad.take();
        if (info == null) {
            return;
        }
        removeSplashView();
        splashView = new View(context);
        splashView.setBackgroundColor(Color.DKGRAY);
        container.addView(splashView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (listener != null) {
            listener.onAdImpression(info);
        }
        // Closes on a fixed timer, with no skip by the user; no click event is ever sent.
        handler.postDelayed(() -> {
            removeSplashView();
            if (listener != null) {
                listener.onAdClosed(info);
            }
        }, CLOSE_DELAY_MS);
    }

    private void removeSplashView() {
        if (splashView != null && splashView.getParent() != null) {
            ((ViewGroup) splashView.getParent()).removeView(splashView);
        }
        splashView = null;
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        removeSplashView();
        ad.destroy();
        listener = null;
    }
}
