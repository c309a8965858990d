/*
 * Wraps one TradPlus banner for the game: the constructor starts loading, and showBanner places
 * the banner in a RelativeLayout added to the SDK view frame, aligned top or bottom. Three flags
 * track state: bannerLoaded from the load callbacks, bannerVisible from show and hide requests,
 * and bannerDisplayed once showAd has run. Whichever of a finished load or showBanner comes second
 * actually shows the ad, so the two may happen in either order. Click, load, failure and close
 * events go to native code by message code, and impressions while visible also report revenue.
 */
package com.fenvabex.librarytradplus;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.appsflyer.AppsFlyerAdNetworkEventType;
import com.appsflyer.AppsFlyerLib;
import com.fenvabex.ads.CDCalculator;
import com.fenvabex.ads.IGameBanner;
import com.fenvabex.librarytradplus.utils.TPUtil;
import com.fenvabex.utils.AdsUtils;
import com.fenvabex.utils.LogUtils;
import com.mbridge.msdk.out.reveue.MBridgeRevenueManager;
import com.mbridge.msdk.out.reveue.MBridgeRevenueParamsEntityForTradPlus;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.common.util.PxUtils;
import com.tradplus.ads.open.banner.BannerAdListener;
import com.tradplus.ads.open.banner.TPBanner;

import org.json.JSONException;
import org.json.JSONObject;

import wj.utils.WJUtils;

public class BannerAds extends AbstractRetryableAd implements IGameBanner {

    private Activity mActivity;
    private TPBanner tpBanner;
    /**
     * Pixel height for 50 dp, set in loadBanner and reused as the container height.
     */
    int bannerHeight;
    private final int bannerBgColor;
    private boolean bannerLoaded = false;
    private boolean bannerDisplayed = false;
    private boolean bannerVisible = false;
    private RelativeLayout bannerViewContainer = null;

    /**
     * Vertical positions as sent by the caller; showBanner maps them to RelativeLayout alignment
     * rules.
     */
    private static final int AD_POS_Y_TOP = -1;
    private static final int AD_POS_Y_BOTTOM = -2;

    public BannerAds(Activity context, String bannerId) {
        bannerBgColor = Color.WHITE;
        mActivity = context;
        loadBanner(bannerId);
    }

    private void loadBanner(String bannerId) {
        // An invalid ID leaves tpBanner null, which turns the show, hide, remove and destroy calls
        // into no-ops.
        if (!Validator.idIsValid(bannerId)) {
            TPUtil.tpLogDebug("bannerid:" + Validator.idIsValid(bannerId));
            return;
        }
        TPUtil.tpLogDebug("Start Caching Banner. Banner ID :" + bannerId);
        tpBanner = new TPBanner(mActivity);

        // Auto-show is turned off so the banner appears only when showAd is called from showBanner
        // or onAdLoaded.
        tpBanner.closeAutoShow();
        bannerHeight = PxUtils.dpToPx(mActivity, 50);
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bannerHeight);
        tpBanner.setLayoutParams(params);
        tpBanner.setBackgroundColor(Color.WHITE);
        tpBanner.loadAd(bannerId);
        tpBanner.setAdListener(new BannerAdListener() {
            @Override
            public void onAdClicked(TPAdInfo tpAdInfo) {
                TPUtil.tpLogDebug("onAdClicked:" + "Banner广告" + tpAdInfo.adSourceName + "广告点击了");
                WJUtils.sendMessageToCpp(122, 0, 1 + "|" + tpAdInfo.adSourceName);
            }

            @Override
            public void onAdImpression(TPAdInfo tpAdInfo) {
                TPUtil.tpLogDebug("onAdImpression:" + "Banner广告" + tpAdInfo.adSourceName + "广告展示了");
                // Revenue is reported only for impressions while the banner is requested visible,
                // so impressions after hideBanner are logged but not counted.
                if (bannerViewContainer != null && bannerVisible) {
                    TPUtil.afLogAdRevenue(tpAdInfo, AppsFlyerAdNetworkEventType.BANNER.toString());
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("adFormat", 1);
                        if (!TextUtils.isEmpty(tpAdInfo.ecpm)) {
                            // ecpm is per thousand impressions, so one impression earns ecpm /
                            // 1000; an ecpm of "2.5" yields 0.0025 before getRevenueString formats
                            // it. A non-numeric ecpm throws NumberFormatException out of this
                            // callback, since only JSONException is caught.
                            jsonObject.put("adRevenue", TPUtil.getRevenueString(Double.parseDouble(tpAdInfo.ecpm) / 1000.0));
                        } else {
                            jsonObject.put("adRevenue", "0");
                        }
                        jsonObject.put("adCurrency", "USD");
                        jsonObject.put("adNetwork", tpAdInfo.adSourceName);
                        TPUtil.tpLogDebug("Banner Revenue:" + jsonObject);
                        WJUtils.sendMessageToCpp(TradPlusModule._ACTION_VOID_CALLBACK_AD_REVENUE, 0, jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    MBridgeRevenueParamsEntityForTradPlus trackManagerEntity = new MBridgeRevenueParamsEntityForTradPlus(
                            "AppsFlyer", AppsFlyerLib.getInstance().getAppsFlyerUID(mActivity));
                    trackManagerEntity.setTradPlusAdInfo(TPUtil.toString(tpAdInfo));
                    trackManagerEntity.setDspInfo("dspname", "dspinfo");
                    MBridgeRevenueManager.track(mActivity, trackManagerEntity);
                    LogUtils.D("MUnityDataReceiver send event success");
                    TPUtil.sendFireBaseImpressionAction(mActivity, tpAdInfo);
                }
            }

            @Override
            public void onAdLoaded(TPAdInfo tpAdInfo) {
                TPUtil.tpLogDebug("onAdLoaded:" + "Banner广告" + tpAdInfo.adSourceName + "广告加载完成了");
                WJUtils.sendMessageToCpp(180, 0, tpAdInfo.adSourceName);
                // Marks the ad ready so a later showBanner can show it at once.
                bannerLoaded = true;
                // If showBanner already ran, it left the container invisible waiting for this
                // load; show it now and relayout so the new content is measured.
                if (bannerVisible) {
                    bannerViewContainer.setVisibility(View.VISIBLE);
                    tpBanner.showAd();
                    bannerDisplayed = true;
                    bannerViewContainer.requestLayout();
                }
            }

            @Override
            public void onAdLoadFailed(TPAdError tpAdError) {
                TPUtil.tpLogDebug("onAdLoadFailed:" + "Banner广告" + tpAdError.getErrorMsg() + "广告加载失败了");
                WJUtils.sendMessageToCpp(181, 0, String.valueOf(tpAdError.getErrorCode()));
                bannerLoaded = false;
                bannerDisplayed = false;
                // A failed load hides an on-screen container instead of leaving an empty white
                // strip; bannerVisible stays true, so the next successful load shows it again.
                if (bannerVisible) {
                    bannerViewContainer.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAdClosed(TPAdInfo tpAdInfo) {
                TPUtil.tpLogDebug("onAdClosed:" + "Banner广告" + tpAdInfo.adSourceName + "广告关闭了");
                WJUtils.sendMessageToCpp(154, 0, tpAdInfo.adSourceName);
            }
        });
    }

    @Override
    public void showBanner(String args) {
        if (tpBanner == null) {
            return;
        }
        // args is a comma-separated list whose third field is the vertical position, so "0,0,-2"
        // aligns to the bottom; any other number passes through unchanged as the rule verb. A list
        // with fewer than three fields or a non-number there throws.
        String[] params = args.split(",");
        int alignVertical = Integer.parseInt(params[2]);
        if (alignVertical == AD_POS_Y_TOP) {
            alignVertical = RelativeLayout.ALIGN_PARENT_TOP;
        } else if (alignVertical == AD_POS_Y_BOTTOM) {
            alignVertical = RelativeLayout.ALIGN_PARENT_BOTTOM;
        }
        bannerVisible = true;
        // The container is built once and reused across show and hide calls; it holds the banner
        // at full width.
        if (bannerViewContainer == null) {
            bannerViewContainer = new RelativeLayout(mActivity);
            bannerViewContainer.setBackgroundColor(Color.WHITE);
            //banner Wrap_Content
            RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            bannerViewContainer.addView(tpBanner, bannerParams);
        }

        // Attaches the container only when it has no parent, so repeated showBanner calls add it
        // once.
        if (bannerViewContainer.getParent() == null) {
            AdsUtils.getSDKViewFrame().addView(bannerViewContainer);
        }

        //banner set
        RelativeLayout.LayoutParams containerParams =
                new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        bannerHeight);
        containerParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // The layout params are rebuilt on every call, so a later call can move the banner between
        // top and bottom.
        containerParams.addRule(alignVertical);
        bannerViewContainer.setLayoutParams(containerParams);

        if (bannerLoaded) {
            bannerViewContainer.setVisibility(View.VISIBLE);
            tpBanner.showAd();
            bannerDisplayed = true;
        } else {
            bannerViewContainer.setVisibility(View.INVISIBLE);
            // Not loaded yet: keep the space invisible and wait for onAdLoaded, which shows it
            // while bannerVisible is still true.
            tpBanner.closeAutoShow();
        }
    }


    @Override
    public void hideBanner() {
        // Leaves the container attached and laid out, only invisible, so showBanner can reveal it
        // without rebuilding.
        if (tpBanner != null && bannerViewContainer != null) {
            bannerVisible = false;
            bannerViewContainer.setVisibility(View.INVISIBLE);
            tpBanner.closeAutoShow();
        }
    }


    @Override
    public void destroyBanner() {
        // Destroys the banner but keeps the reference and container; removeBanner also detaches
        // and clears them.
        if (tpBanner != null) {
            tpBanner.onDestroy();
        }
    }


    @Override
    public boolean isBannerShown() {
        return bannerViewContainer != null && bannerVisible;
    }


    @Override
    public boolean isBannerReady() {
        return bannerLoaded;
    }


    @Override
    public String getBannerSize() {
        // Format is "{width,height}" in pixels: the screen width and the container's height. The
        // height is 0 without a container from showBanner and before the first layout pass.
        String bannerSize = "{";
        bannerSize += getScreenSize().x + ",";
        bannerSize += (bannerViewContainer == null ? 0 : bannerViewContainer.getHeight()) + "}";
        return bannerSize;
    }

    public boolean isBannerDisPlayed() {
        // Short-circuits on bannerDisplayed, which is only set once the container exists and is
        // cleared when it is removed, so a null container is not read.
        return bannerDisplayed && bannerViewContainer.getVisibility() == View.VISIBLE;
    }

    private Point getScreenSize() {
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        // On that device model, heights of 600 and 1024 are lowered by 20 pixels; other heights
        // and all widths pass through.
        if ("Kindle Fire".equals(getDeviceModel())) {
            if (screenHeight == 600) {
                screenHeight = 580;
            } else if (screenHeight == 1024) {
                screenHeight = 1004;
            }
        }
        return (new Point(screenWidth, screenHeight));
    }

    private String getDeviceModel() {
        return Build.MODEL;
    }

    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Unlike hideBanner and destroyBanner, this detaches the container from the SDK view frame and
     * drops both references, so a later showBanner returns early because tpBanner is null.
     */
    public void removeBanner() {
        if (bannerViewContainer != null) {
            hideBanner();
            AdsUtils.getSDKViewFrame().removeView(bannerViewContainer);
            if (tpBanner != null) {
                tpBanner.onDestroy();
            }
            tpBanner = null;
            bannerViewContainer = null;
            bannerDisplayed = false;
        }
    }

    @Override
    public void setCDCalculator(CDCalculator cdCalculator) {

    }
}
