/*
 * Wraps one TradPlus rewarded ad unit: the constructor creates it, starts loading and attaches
 * listeners, and a later showRewardedAd plays it once it is ready. Load success cancels the base
 * class's retry cycle and load failure starts it; closing the ad reloads through doCacheCheck.
 * Each lifecycle event is forwarded to the native layer via WJUtils.sendMessageToCpp with a
 * numeric code, and impressions, clicks and rewards are also reported to AppsFlyer, MBridge
 * revenue tracking and Firebase. Callers should call setPlacementId before showing, so that the
 * scenario id reaches both showAd and the analytics events.
 */
package com.fenvabex.librarytradplus;

import android.app.Activity;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerAdNetworkEventType;
import com.appsflyer.AppsFlyerLib;
import com.fenvabex.ads.IGameRewardedAd;
import com.fenvabex.librarytradplus.utils.TPUtil;
import com.fenvabex.utils.LogUtils;
import com.mbridge.msdk.out.reveue.MBridgeRevenueManager;
import com.mbridge.msdk.out.reveue.MBridgeRevenueParamsEntityForTradPlus;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.LoadAdEveryLayerListener;
import com.tradplus.ads.open.reward.RewardAdListener;
import com.tradplus.ads.open.reward.TPReward;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import wj.utils.WJUtils;

public class RewardAds extends AbstractRetryableAd implements IGameRewardedAd {
  private TPReward mTpReward;
  private String placementId;
  private Activity mActivity;
  /**
   * True from the impression (or the video end) until the close callback, so callers can tell
   * whether the ad is on screen.
   */
  private boolean rewardedAdDisPlayed = false;
  private boolean interNext = false;
  /**
   * Epoch milliseconds of the last close; stays 0 until the first ad has been closed.
   */
  private long rewardTime;
  public RewardAds(Activity activity, String id) {
    // Stored before initRewardAd, because the TPReward and every listener below use this activity.
    mActivity = activity;
    initRewardAd(id);
  }
  private void initRewardAd(String id) {
    // With an invalid id, mTpReward stays null. doCacheCheck, isRewardedAdReady (and so
    // showRewardedAd), destroyRewardedAd and setPlacementId all check for null because of this.
    if (!Validator.idIsValid(id)) {
      TPUtil.tpLogDebug("rewardid:" + Validator.idIsValid(id));
      return;
    }
    TPUtil.tpLogDebug("Start Caching Reward. Reward ID :"+id);
    mTpReward = new TPReward(mActivity, id);
    // 加载广告对象
    mTpReward.loadAd();
    mTpReward.setAdListener(new RewardAdListener() {
      // 成功加载广告
      @Override
      public void onAdLoaded(TPAdInfo tpAdInfo) {
          TPUtil.tpLogDebug("onAdLoaded: Rewarded Video Loaded---" + tpAdInfo.adSourceName + "广告加载了");
          // A successful load stops any pending retry, so no extra loadAd runs on an ad that is
          // already cached.
          cancelRetry();
          WJUtils.sendMessageToCpp(184, 0,tpAdInfo.adSourceName);
      }
      // 广告点击
      @Override
      public void onAdClicked(TPAdInfo tpAdInfo) {
        TPUtil.tpLogDebug("onAdClicked: " + tpAdInfo.adSourceName + "广告点击了");
        TPUtil.tpLogDebug("Rewarded Video Clicked.");
        TPUtil.tpLogDebug("RewardedClick---AdNetwork:"+tpAdInfo.adSourceName);
        WJUtils.sendMessageToCpp(122,0,3+"|"+tpAdInfo.adSourceName);
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("Placement", placementId);
        eventValue.put("AdNetwork", tpAdInfo.adSourceName);
        eventValue.put("Ecpm", tpAdInfo.ecpm);
        AppsFlyerLib.getInstance().logEvent(mActivity.getApplicationContext(), "RewardedClick", eventValue);
      }
      // 显示广告成功
      @Override
      public void onAdImpression(TPAdInfo tpAdInfo) {
          rewardedAdDisPlayed = true;
          TPUtil.tpLogDebug("onAdImpression: " + tpAdInfo.adSourceName + "广告展示了");
          TPUtil.tpLogDebug("Rewarded Video Displayed");
          TPUtil.tpLogDebug("RewardedShow---AdNetwork:"+tpAdInfo.adSourceName);
          WJUtils.sendMessageToCpp(54,0,tpAdInfo.adSourceName);
          //appsflyer用户广告行为隔离上报
          Map<String, Object> eventValue = new HashMap<>();
          eventValue.put("Placement", placementId);
          eventValue.put("AdNetwork", tpAdInfo.adSourceName);
          eventValue.put("Ecpm", tpAdInfo.ecpm);
          AppsFlyerLib.getInstance().logEvent(mActivity.getApplicationContext(), "RewardedShow", eventValue);
          // Impression revenue is also sent to MBridge, tagged with the AppsFlyer user id of this
          // device.
          MBridgeRevenueParamsEntityForTradPlus revenueParamsEntity  = new MBridgeRevenueParamsEntityForTradPlus("AppsFlyer", AppsFlyerLib.getInstance().getAppsFlyerUID(mActivity));
          revenueParamsEntity.setTradPlusAdInfo(TPUtil.toString(tpAdInfo));
          revenueParamsEntity.setDspInfo("dspname","dspinfo");
          MBridgeRevenueManager.track(mActivity, revenueParamsEntity);
          LogUtils.D("MUnityDataReceiver send event success");
          TPUtil.tpLogDebug("TPUtil.toString(tpAdInfo): " + TPUtil.toString(tpAdInfo));
          TPUtil.tpLogDebug("tpAdInfo.toString(): " + tpAdInfo.toString());
          TPUtil.sendFireBaseImpressionAction(mActivity, tpAdInfo);
      }
      // 广告加载失败
      @Override
      public void onAdFailed(TPAdError tpAdError) {
          TPUtil.tpLogDebug("onAdFailed: Rewarded Video Load Failed---" + tpAdError.getErrorMsg());
          WJUtils.sendMessageToCpp(185, 0,String.valueOf(tpAdError.getErrorMsg()));
          // Load failures hand reloading to the base class; onExecute performs each reload
          // attempt.
          startRetry();
      }
      // 关闭广告回调
      @Override
      public void onAdClosed(TPAdInfo tpAdInfo) {
          rewardedAdDisPlayed = false;
          // The close time is recorded before the reload, so rewardedTime() reflects this close
          // even if loading fails.
          rewardTime = System.currentTimeMillis();
          TPUtil.tpLogDebug("onAdClosed: " + tpAdInfo.adSourceName + "广告关闭了");
          WJUtils.sendMessageToCpp(55,0,tpAdInfo.adSourceName);
          // Reloads immediately after a close, so the next show finds a cached ad.
          doCacheCheck();
      }
      // 获得奖励
      @Override
      public void onAdReward(TPAdInfo tpAdInfo) {
          WJUtils.sendMessageToCpp(53,1,tpAdInfo.adSourceName);
          // Revenue is reported when the reward is granted, not at impression; a rewarded ad
          // closed without a reward sends no revenue message.
          TPUtil.afLogAdRevenue(tpAdInfo, AppsFlyerAdNetworkEventType.REWARDED.toString());
          JSONObject ad = new JSONObject();
          try {
              //Rewarded
              ad.put("adFormat", 3);
              if (!TextUtils.isEmpty(tpAdInfo.ecpm)) {
                  // eCPM is the price per thousand impressions, so one impression earns ecpm/1000;
                  // for example, ecpm "12.0" gives 0.012.
                  ad.put("adRevenue", TPUtil.getRevenueString(Double.parseDouble(tpAdInfo.ecpm)/1000));
              } else {
                  ad.put("adRevenue", "0");
              }
              ad.put("adCurrency", "USD");
              ad.put("adNetwork", tpAdInfo.adSourceName);
              TPUtil.tpLogDebug("Rewarded Revenue:" + ad);
              WJUtils.sendMessageToCpp(TradPlusModule._ACTION_VOID_CALLBACK_AD_REVENUE, 0, ad.toString());
          } catch (JSONException e) {
              e.printStackTrace();
          }
      }

      @Override
      public void onAdVideoStart(TPAdInfo tpAdInfo) {
          TPUtil.tpLogDebug("onAdVideoStart: " + tpAdInfo.adSourceName + "广告开始播放了");
      }

      @Override
      public void onAdVideoEnd(TPAdInfo tpAdInfo) {
          // Also set at video end, so the flag is true even if the impression callback did not set
          // it.
          rewardedAdDisPlayed = true;
          TPUtil.tpLogDebug("onAdVideoEnd: " + tpAdInfo.adSourceName + "广告播放结束了");
      }

      @Override
      public void onAdVideoError(TPAdInfo tpAdInfo, TPAdError tpAdError) {
          TPUtil.tpLogDebug("onAdVideoError: " + tpAdError.getErrorMsg() + "广告展示错误了");
      }
    });
    // Per-layer waterfall and bidding callbacks are only logged; they change no state.
    mTpReward.setAllAdLoadListener(new LoadAdEveryLayerListener() {
      @Override
      public void oneLayerLoadStart(TPAdInfo tpAdInfo) {
          TPUtil.tpLogDebug("oneLayerLoadStart: " + tpAdInfo.adSourceName);
      }

      @Override
      public void onBiddingStart(TPAdInfo tpAdInfo) {
          TPUtil.tpLogDebug("onBiddingStart: " + tpAdInfo.adSourceName);
      }

      @Override
      public void oneLayerLoadFailed(TPAdError tpAdError, TPAdInfo tpAdInfo) {
        TPUtil.tpLogDebug("oneLayerLoadFailed:" + tpAdInfo.adSourceName + "----onBiddingEnd: 错误码-" + tpAdError.getErrorCode() + "，错误信息- " + tpAdError.getErrorMsg());
      }

      @Override
      public void onBiddingEnd(TPAdInfo tpAdInfo, TPAdError tpAdError) {
        TPUtil.tpLogDebug("onBiddingEnd:" + tpAdInfo.adSourceName + "----onBiddingEnd: 错误码-" + tpAdError.getErrorCode() + "，错误信息- " + tpAdError.getErrorMsg());
      }

      @Override
      public void oneLayerLoaded(TPAdInfo tpAdInfo) {
          TPUtil.tpLogDebug("oneLayerLoaded: " + tpAdInfo.adSourceName);
      }

      @Override
      public void onAdStartLoad(String s) {

      }

      @Override
      public void onAdIsLoading(String s) {

      }

      @Override
      public void onAdAllLoaded(boolean b) {

      }
    });
  }

    /**
     * Reloads only when the ad is not ready and either no retry task is running or the retry limit
     * has been reached. For example, while a retry is still pending below the limit, nothing
     * happens. The pending retry is cancelled before loadAd, so the manual load and the retry
     * cannot both run.
     */
    @Override
    public void doCacheCheck() {
        if (!isRetryTaskRunning() || isReachMaxRetryTime()) {
            if (mTpReward != null) {
                if (!mTpReward.isReady()) {
                    cancelRetry();
                    mTpReward.loadAd();
                }
            }
        }
    }

    @Override
  public void showRewardedAd() {
    if(isRewardedAdReady()) {
      TPUtil.tpLogDebug("Show Rewarded Video.");
      // With an empty or null placement the ad is shown with no scenario id.
      if (TextUtils.isEmpty(placementId)) {
          mTpReward.showAd(mActivity,null);
      } else {
          TPUtil.tpLogDebug("placement id is :" + placementId);
          mTpReward.showAd(mActivity,placementId);
      }
    }else{
        TPUtil.tpLogDebug("Rewarded Video Not Ready.");
    }
  }

  @Override
  public boolean isRewardedAdReady() {
    return mTpReward != null && mTpReward.isReady();
  }

  @Override
  public void destroyRewardedAd() {
    if (mTpReward != null) {
      mTpReward.onDestroy();
    }
  }

  /**
   * Reload hook called by the retry mechanism of the base class.
   */
  @Override
  protected void onExecute() {
    LogUtils.D("video reload..");
    mTpReward.loadAd();
  }
  /**
   * 记录展示场景id，并上报场景进入
   * @param placementId 场景id
   */
  public void setPlacementId(String placementId){
    this.placementId = placementId;
    if (mTpReward != null && !TextUtils.isEmpty(placementId)) {
      // 场景进入埋点，配置的placementId是调用场景的id
      mTpReward.entryAdScenario(placementId);
    }
  }

    public boolean isRewardedAdDisPlayed() {
        return rewardedAdDisPlayed;
    }

    public long rewardedTime() {
        return rewardTime;
    }
}
