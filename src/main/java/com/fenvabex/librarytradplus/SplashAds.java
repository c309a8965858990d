/*
 * Loads and shows a TradPlus splash (app-open) ad, reusing a single TPSplash across calls to
 * startSplashAds. A "Splash" (cold start) call shows the ad as soon as a load finishes, and a
 * "HotSplash" call shows an ad that is already ready at once. Every call also starts a new load,
 * so a later hot start can find a ready ad. Impressions and clicks are reported to AppsFlyer,
 * MBridge revenue tracking and Firebase, and revenue is sent to the native layer on close. The
 * caller's OnSplashListener hears of load success, load failure and close.
 */
package com.fenvabex.librarytradplus;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.appsflyer.AppsFlyerAdNetworkEventType;
import com.appsflyer.AppsFlyerLib;
import com.fenvabex.ads.IGameSplashAd;
import com.fenvabex.librarytradplus.utils.TPUtil;
import com.fenvabex.utils.AdsUtils;
import com.fenvabex.utils.LogUtils;
import com.mbridge.msdk.out.reveue.MBridgeRevenueManager;
import com.mbridge.msdk.out.reveue.MBridgeRevenueParamsEntityForTradPlus;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.base.bean.TPBaseAd;
import com.tradplus.ads.open.splash.SplashAdListener;
import com.tradplus.ads.open.splash.TPSplash;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import wj.utils.WJUtils;

public class SplashAds implements IGameSplashAd {
  private static final long AD_TIMEOUT = 3000;
  private static SplashAds sInstance;
  private boolean mIsAdLoaded = false;
  /**
   * True from impression until close; callers read it through isSplashAdDisPlayed.
   */
  private boolean splashDisplayed = false;
  /**
   * Epoch milliseconds of the last close, 0 before any splash has closed.
   */
  private long splashTime;
  private Handler mHandler = new Handler();
  private Runnable mTimeoutRunnable;
  private Activity activity;

  private TPSplash tpSplash;
  private boolean isClick = false;
  
  private FrameLayout mContainer;
  private OnSplashListener listener;

  @Override
  public void showSplash() {
  }

  public void startSplashAds(Activity activity, String id, String from, OnSplashListener listener) {
    // The listener and activity are stored even when the id turns out to be invalid and the method
    // returns early.
    this.listener = listener;
    this.activity = activity;
    if (!Validator.idIsValid(id)) {
      TPUtil.tpLogDebug("id:" + Validator.idIsValid(id));
      return;
    }
    TPUtil.tpLogDebug("loadTPSplash:id--" + id);
    // Created only once, so a later call can show an ad that an earlier call loaded.
    if(tpSplash == null){
      tpSplash = new TPSplash(activity, LBTradPlusAdsId.TP_SPLASH_ID);
    }
    TPUtil.tpLogDebug("tpSplash.isReady():"+tpSplash.isReady());
    // On a hot start an already-ready ad is shown at once. The from tag must not be null here.
    if (tpSplash.isReady() && from.equalsIgnoreCase("HotSplash")) {
      //热启动且已有就绪广告时，直接show已加载广告
      hideBottomUIMenu();
      TPUtil.tpLogDebug(" tpSplash.showAd(getSDKViewFrame());");
      tpSplash.showAd(AdsUtils.getSDKViewFrame());
    }
    //预加载开屏
    tpSplash.loadAd( null);

    // Each call sets a new listener, which replaces the earlier one. The from tag captured by the
    // newest listener decides whether a finished load is shown.
    tpSplash.setAdListener(new SplashAdListener() {
      @Override
      public void onAdLoaded(TPAdInfo tpAdInfo,  TPBaseAd tpBaseAd) {
          TPUtil.tpLogDebug("onAdLoaded: SplashAds--TPSplash--广告" + tpAdInfo.adSourceName + "广告加载了");
          // Only a cold start shows the ad on load; a hot start that found no ready ad just caches
          // this one.
          if(from.equalsIgnoreCase("Splash")) {
              hideBottomUIMenu();
              tpSplash.showAd(AdsUtils.getSDKViewFrame());
          }
          if (listener != null) {
              // Uses the callback passed to the call that installed this listener.
              listener.onLoaded(tpSplash, tpAdInfo);
          }
      }

      @Override
        public void onAdLoadFailed(TPAdError tpAdError) {
            TPUtil.tpLogDebug("onAdFailed: SplashAds--TPSplash广告" + tpAdError.getErrorMsg());
            if (listener != null) {
                listener.onLoadFailed(tpAdError);
            }
      }

      @Override
      public void onAdClicked(TPAdInfo tpAdInfo) {
          TPUtil.tpLogDebug("onAdClicked: 广告" + tpAdInfo.adSourceName + "广告点击了");
          TPUtil.tpLogDebug("TPSplashClick---AdNetwork:"+tpAdInfo.adSourceName);
          Map<String, Object> eventValue = new HashMap<>();
          eventValue.put("AdNetwork", tpAdInfo.adSourceName);
          eventValue.put("Ecpm", tpAdInfo.ecpm);
          AppsFlyerLib.getInstance().logEvent(activity.getApplicationContext(), "SplashClick", eventValue);
      }

      @Override
      public void onAdImpression(TPAdInfo tpAdInfo) {
          TPUtil.tpLogDebug("onAdImpression: 广告" + tpAdInfo.adSourceName + "广告展示了");
          TPUtil.tpLogDebug("TPSplashShow---AdNetwork:"+tpAdInfo.adSourceName);
          splashDisplayed = true;
          Map<String, Object> eventValue = new HashMap<>();
          eventValue.put("AdNetwork", tpAdInfo.adSourceName);
          eventValue.put("Ecpm", tpAdInfo.ecpm);
          AppsFlyerLib.getInstance().logEvent(activity.getApplicationContext(), "SplashShow", eventValue);
          MBridgeRevenueParamsEntityForTradPlus revenueParamsEntity  = new MBridgeRevenueParamsEntityForTradPlus("AppsFlyer", AppsFlyerLib.getInstance().getAppsFlyerUID(activity));
          revenueParamsEntity.setTradPlusAdInfo(TPUtil.toString(tpAdInfo));
          revenueParamsEntity.setDspInfo("dspname","dspinfo");
          MBridgeRevenueManager.track(activity, revenueParamsEntity);
          LogUtils.D("MUnityDataReceiver send event success");
          TPUtil.sendFireBaseImpressionAction(activity, tpAdInfo);
      }

      @Override
      public void onAdClosed(TPAdInfo tpAdInfo) {
          splashDisplayed = false;
          splashTime = System.currentTimeMillis();
          // Splash revenue is reported on close rather than on impression, so an ad that never
          // closes reports no revenue.
          TPUtil.afLogAdRevenue(tpAdInfo, AppsFlyerAdNetworkEventType.APP_OPEN.toString());
          TPUtil.tpLogDebug("onAdClosed: TPSplash广告" + tpAdInfo.adSourceName + "广告关闭了");
          JSONObject ad = new JSONObject();
          try {
              //AppOpen
              ad.put("adFormat", 4);

              // For example, ecpm "5" gives 5/1000 = 0.005 for this single impression; an empty
              // ecpm is sent as "0".
              if (!TextUtils.isEmpty(tpAdInfo.ecpm)) {
                  ad.put("adRevenue", TPUtil.getRevenueString(Double.parseDouble(tpAdInfo.ecpm)/1000));
              } else {
                  ad.put("adRevenue", "0");
              }
              ad.put("adCurrency", "USD");
              ad.put("adNetwork", tpAdInfo.adSourceName);
              TPUtil.tpLogDebug("TPSplash Revenue:" + ad);
              WJUtils.sendMessageToCpp(TradPlusModule._ACTION_VOID_CALLBACK_AD_REVENUE, 0, ad.toString());
          } catch (JSONException e) {
              e.printStackTrace();
          }
          // Fires after the revenue message, so the caller can continue once reporting is done.
          if (listener != null) {
              listener.onClosed();
          }
      }
    });
  }

  @Override
  public void destroySplash() {
    if (tpSplash != null)
    tpSplash.onDestroy();
  }

  /**
   * Needs the activity stored by startSplashAds. It hides the status and navigation bars in sticky
   * immersive mode, so the splash covers the whole screen and the bars return only briefly after a
   * swipe.
   */
  protected void hideBottomUIMenu() {
  View decorView = activity.getWindow().getDecorView();
  int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
  decorView.setSystemUiVisibility(uiOptions);
}
  public boolean isSplashAdDisPlayed() {
      return splashDisplayed;
  }

  public long splashTime() {
      return splashTime;
  }
}
