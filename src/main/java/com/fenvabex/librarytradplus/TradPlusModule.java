/*
 * Connects the host app's lifecycle callbacks and integer message codes to the TradPlus ad SDK and
 * its banner, interstitial, rewarded and splash wrappers. onApplicationCreate starts the SDK.
 * onActivityCreate must run before any ad work, because it stores the activity and splash wrapper
 * that later calls use, and then requests UMP consent. Both consent outcomes lead to
 * startCachingAds, which the adsStarted flag limits to one run per activity. On resume a "hot"
 * splash is shown after a long enough pause, unless another ad was just on screen. The two
 * onReceiveCppMessage methods route message codes to ad actions or status strings.
 */
package com.fenvabex.librarytradplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.applovin.sdk.AppLovinSdk;
import com.appsflyer.AppsFlyerLib;
import com.facebook.ads.AdSettings;
import com.fenvabex.librarytradplus.utils.TPUtil;
import com.fenvabex.modules.IModule;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.ump.UMPConsentUtil;
import com.fenvabex.utils.ConvertUtils;
import com.fenvabex.utils.LogUtils;
import com.fenvabex.utils.SPUtils;
import com.tradplus.ads.base.TradPlus;
import com.tradplus.ads.open.TradPlusSdk;

import java.util.Arrays;

public class TradPlusModule implements IModule {

    /**
     * Message codes compared in the two onReceiveCppMessage switches; the RETSTR codes are
     * answered by the returning variant.
     */
    public static final int _ACTION_RETSTR_GDPR_CONSENT = 0x008A;
    public static final int _ACTION_VOID_UI_IMPACT_FEEDBACK = 0x0085;
    public static final int _ACTION_VOID_REMOVE_SPLASH = 0x00DE;
    public static final int _ACTION_VOID_SET_GDPR_CONSENT = 0x0084;
    public static final int _ACTION_VOID_CALLBACK_SHOW_GDPR_DIALOG = 0x0083;
    public static final int _ACTION_VOID__SHOW_GDPR_DIALOG = 0x051E;
    public static final int _ACTION_VOID_START_FEEDLIST = 0x1B5C;
    public static final int _ACTION_VOID_CALLBACK_AD_REVENUE = 0x00BC;
    public static final int _ACTION_RETSTR_MAX_SDK_INITED = 0x1B8A;
    public static final int _ACTION_VOID_SET_MAX_USERID = 0x1B77;
    public static final int _ACTION_OLD_DEVICE_ID = 0x1DBA;
    private static final int _ACTION_FIREBASE_ANALYTIC = 0x1BC6;
    public static final int _ACTION_VOID_START_BANNER = 0x1B62;
    private static final int ACTION_RETSTR_APPSFLYER_ID = 0xEA61;
    private static final String RemoteConfigInitKey = "rmtcfg_inited";
    private static TradPlusModule sInstance;
    private static String GDPRConsentStatus = "00";
    private final Application application;
    private long rateExceptionActionTime = 0;
    private BannerAds bannerAds;
    private RewardAds rewardAds;
    private InterstitialAds interstitialAds;
    private SplashAds splashAds;
    private boolean adsStarted = false;
    /**
     * Set in onActivityCreate and passed to consent, ad wrappers and AppLovin; it stays null until
     * then.
     */
    private Activity mActivity;
    private UMPConsentUtil umpConsent;
    /**
     * Zero until the first pause, so the first resume never counts as a return that shows a hot
     * splash.
     */
    private long onPauseTime = 0;

    private int activityCount = 0;
    private boolean appReturnedFromBackground = false;
    private boolean isFirstLaunch = true;
    private int activeActivityCount = 0;
    private boolean isAppInForeground = false;
    private boolean isReturningFromBackground = false;

    public TradPlusModule() {
        // The provider must already hold the Application when this module is constructed.
        application = ModuleProvider.get().getApplication();
    }

    @Override
    public void onApplicationCreate() {
        // 关闭 AppLovin 对这些广告格式的自动重试
        AppLovinSdk.getInstance(application.getApplicationContext()).getSettings().setExtraParameter("disable_auto_retry_ad_formats", "BANNER,LEADER,MREC,INTER,REWARDED");
        // Runs after the AppLovin retry setting so that the setting is in place before the SDK
        // starts.
        initTPSDK();
    }

    private void initUMP() {
        // onSuccess and onFailed both end in startCachingAds, so ads are cached whether or not
        // consent information could be fetched.
        UMPConsentUtil.getInstance().getConsentInformation(mActivity, false, new UMPConsentUtil.Callback() {
            @Override
            public void onSuccess() {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
                String addtlConsent = preferences.getString("IABTCF_AddtlConsent", "");
                // Missing keys fall back to "" and 0, which fail the check below and skip the
                // data-processing change.
                int gdprApplies = preferences.getInt("IABTCF_gdprApplies", 0);

                // 如果信息不存在或gdprApplies不为1，则跳过后续执行
                if (gdprApplies == 1 && !TextUtils.isEmpty(addtlConsent)) {

                    // 检查addtlConsent是否包含"89"
                    // The consented ids are the dot-separated second field, e.g. "2~7.89~dv.12".
                    String[] acFields = addtlConsent.split("~");
                    // For "2~7.89~dv.12" the fields are ["2","7.89","dv.12"], "7.89" splits into
                    // ["7","89"] and the result is true. "2~" yields just ["2"], because split
                    // drops trailing empty strings, so the result is false. The match is exact, so
                    // "189" does not count.
                    boolean containsTargetString = acFields.length > 1
                            && Arrays.asList(acFields[1].split("\\.")).contains("89");
                    // Data processing options are changed only when GDPR applies and vendor 89 is
                    // among the consented ids. Otherwise this method leaves them as they are.
                    if (containsTargetString) {
                        // 如果包含，禁用LDU模式
                        AdSettings.setDataProcessingOptions(new String[]{});
                    }
                }
                TPUtil.tpLogDebug("TradPlusModule-UMPConsentUtil-onSuccess()");
                startCachingAds();
            }

            @Override
            public void onFailed() {
                TPUtil.tpLogDebug("TradPlusModule-UMPConsentUtil-onFailed()");
                startCachingAds();
            }
        });
    }

    @Override
    public void onActivityCreate() {


        // Assigned first because both the splash wrapper and the consent request below use it.
        mActivity = ModuleProvider.get().getActivity();

        // Must exist before initUMP, since the consent callback reaches startCachingAds, which
        // calls splashAds.startSplashAds. Each activity gets a new wrapper.
        splashAds = new SplashAds();
        initUMP();
    }

    private void initTPSDK() {
        // Skips setup if the SDK is already initialised; the listener only logs.
        if(!TradPlusSdk.getIsInit()) {
            TradPlusSdk.setTradPlusInitListener(new TradPlusSdk.TradPlusInitListener() {
                @Override
                public void onInitSuccess() {
                    // 初始化成功
                    TPUtil.tpLogDebug("onInitSuccess");
                }
            });
            TradPlusSdk.initSdk(ModuleProvider.get().getApplication(), LBTradPlusAdsId.TP_SDK_KEY);
        }

    }

    @Override
    public void onActivityResume() {
        // Example: a pause at t=100000 ms and a resume at t=125000 ms gives 25000 > 20000, so the
        // flag is true. With no recorded pause (onPauseTime 0) it is false.
        boolean isShowHotSplash = (System.currentTimeMillis() - onPauseTime) > 20000 && onPauseTime != 0;
        TPUtil.tpLogDebug("onActivityResume--isShowHotSplash:" + isShowHotSplash);
        TPUtil.tpLogDebug("onActivityResume--isSplashDisPlayed:" + isSplashDisPlayed());
        TPUtil.tpLogDebug("onActivityResume--isRewardDisPlayed:" + isRewardDisPlayed());
        TPUtil.tpLogDebug("onActivityResume--isInterstitialDisPlayed:" + isInterstitialDisPlayed());
        long maxNumber = Math.max(interstitialTime(), rewardTime());
        TPUtil.tpLogDebug("maxNumber:" + maxNumber);
        // Measures time since the most recent of the interstitial, reward and splash times; each
        // helper returns 0 when its wrapper is null. If that latest time was 2000 ms ago, timeGap
        // is 2000, which is not over 3000, so the else branch runs.
        long timeGap = System.currentTimeMillis() - Math.max(maxNumber, splashTime());
        TPUtil.tpLogDebug("timeGap:" + timeGap);
        // A hot splash needs all of these: a quiet period of more than 3 s, no ad on screen, a
        // pause of more than 20 s, and no remove_splash flag. In every other case startSplashAds
        // is still called, but with "loadAds" instead of "HotSplash".
        if (timeGap > 3000
                && !isInterstitialDisPlayed()
                && !isRewardDisPlayed()
                && !isSplashDisPlayed()
                && isShowHotSplash
                && !SPUtils.getInstance().getBoolean("remove_splash")) {
            TPUtil.tpLogDebug("onActivityResume--remove_splash:" + SPUtils.getInstance().getBoolean("remove_splash"));
            splashAds.startSplashAds(mActivity, LBTradPlusAdsId.TP_SPLASH_ID, "HotSplash", null);
        } else {
            TPUtil.tpLogDebug("onActivityResume--splashAds.loadAds()");
            splashAds.startSplashAds(mActivity, LBTradPlusAdsId.TP_SPLASH_ID, "loadAds", null);
        }
    }

    @Override
    public void onActivityPause() {
        // Read by the next onActivityResume to measure how long the app was away.
        onPauseTime = System.currentTimeMillis();
        TPUtil.tpLogDebug("onActivityPause--onPauseTime:" + System.currentTimeMillis());
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onActivityDestroy() {
        // Each wrapper is checked because the banner exists only after the start-banner message,
        // and the interstitial and reward wrappers only after the consent callback.
        if (bannerAds != null) {
            bannerAds.destroyBanner();
        }
        if (rewardAds != null) {
            rewardAds.destroyRewardedAd();
        }
        if (interstitialAds != null) {
            interstitialAds.destroyInterstitial();
        }
        if (splashAds != null) {
            splashAds.destroySplash();
        }
        // The next activity's consent callback creates the interstitial and reward ads anew.
        adsStarted = false;

    }

    @Override
    public void onReceiveCppMessage(int what, String text) {

        switch (what) {

            case _ACTION_VOID_REMOVE_SPLASH:
                // Persisted, so it blocks the "Splash" start in startCachingAds and the
                // "HotSplash" branch on resume in later sessions too; the "loadAds" call on resume
                // still happens.
                SPUtils.getInstance().put("remove_splash", true);
                break;
            case _ACTION_VOID__SHOW_GDPR_DIALOG:
                UMPConsentUtil.getInstance().showPrivacyOptionsForm(mActivity);
                break;
            case _ACTION_VOID_START_BANNER:
                TPUtil.tpLogDebug("startTpBanner()");
                // Banner show, hide, remove and size messages do nothing, or return defaults,
                // until this message has created bannerAds.
                startTpBanner();
                break;
            case _ACTION_VOID_SET_MAX_USERID:
                setMaxUserID(text);
                break;

            // GDPR
            case _ACTION_VOID_SET_GDPR_CONSENT:
                // Only the exact text "1" counts as agreement; any other value sets disagreement.
                if (text.equals("1")) {
                    TPUtil.tpLogDebug("GDPR - User Grant Ads Consent : YES.");
                    TradPlus.setPrivacyUserAgree(mActivity, true);
                } else {
                    TPUtil.tpLogDebug("GDPR - User Grant Ads Consent : NO.");
                    TradPlus.setPrivacyUserAgree(mActivity,false);
                }
                // bannerAds is often still null here, so this call is common. It depends on the
                // adsStarted guard in startCachingAds to avoid re-creating interstitial and reward
                // wrappers.
                if (interstitialAds == null || bannerAds == null) {
                    LogUtils.D("GDPR - Start Caching Ads After User Consent Setting.");
                    startCachingAds();
                }
                break;

            case 12:
                TPUtil.tpLogDebug("showBanner");
                showBanner(text);
                break;
            case 13:
                TPUtil.tpLogDebug("hideBanner");
                hideBanner();
                break;

            case 35:
                if (bannerAds != null) {
                    TPUtil.tpLogDebug("removeBanner");
                    bannerAds.removeBanner();
                }
                break;

            case 51:
                showRewardedAd(text);
                break;
            case 31:
                // The text is mapped through getTriggerCompatible before the call.
                showMonetizeInterstitial(getTriggerCompatible(text));
                break;

        }
    }

    @Override
    public String onReceiveCppMessageAndReturn(int what, String text) {

        switch (what) {
            case _ACTION_RETSTR_MAX_SDK_INITED:
                return "1";
            // Returns "10" when UMP reports that the privacy options form applies, and "11"
            // otherwise.
            case _ACTION_RETSTR_GDPR_CONSENT: {
                TPUtil.tpLogDebug("UMPConsentUtil.getInstance().isShowPrivacyOptionsForm():" + UMPConsentUtil.getInstance().isShowPrivacyOptionsForm());

                return UMPConsentUtil.getInstance().isShowPrivacyOptionsForm() ? "10" : "11";
            }

            case 102:
                // Falls back to a default size string when no banner exists yet.
                return getBannerSize();
            case 52:
                return isRewardedAdReady() ? "1" : "0";
            case 36:
                return bannerIsShown() ? "Y" : "N";
            case 57:
                return isBannerDisPlayed() ? "Y" : "N";
            case 118:
                return isInterstitialReady() ? "1" : "0";
            case 79:
                return "0";
            case ACTION_RETSTR_APPSFLYER_ID:
                return AppsFlyerLib.getInstance().getAppsFlyerUID(ModuleProvider.get().getApplication());

        }
        // Any code not handled above returns null.
        return null;
    }


    private void startTpBanner() {
        bannerAds = new BannerAds(mActivity, LBTradPlusAdsId.TP_BANNER_ID);
    }

    private void startCachingAds() {

        // Run-once guard (per activity; onActivityDestroy clears it) shared by the consent
        // callbacks and the GDPR message handler.
        if (adsStarted) return;
        adsStarted = true;
        // The wrappers are created with the current activity. onActivityDestroy destroys them and
        // clears adsStarted, so the next activity's consent callback creates new ones.
        interstitialAds = new InterstitialAds(mActivity, LBTradPlusAdsId.TP_INTERSTITIAL_ID);
        rewardAds = new RewardAds(mActivity, LBTradPlusAdsId.TP_VIDEO_ID);
        if (!SPUtils.getInstance().getBoolean("remove_splash")) {
            splashAds.startSplashAds(mActivity, LBTradPlusAdsId.TP_SPLASH_ID, "Splash", null);
        }
    }

    @SuppressLint("ApplySharedPref")
    private void setRemoteConfigInt(String key, int amount) {
        // Writes into the preferences file named after the package plus ".v2.playerprefs". commit
        // is synchronous, which is why the lint warning is suppressed.
        final SharedPreferences preferences = mActivity.getSharedPreferences(mActivity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, amount);
        editor.commit();
    }

    protected void showBanner(String text) {
        if (bannerAds != null) {
            bannerAds.showBanner(text);
        }
    }

    protected void hideBanner() {
        if (bannerAds != null) {
            bannerAds.hideBanner();
        }
    }

    protected boolean bannerIsShown() {
        if (bannerAds != null) {
            return bannerAds.isBannerShown();
        }
        return false;
    }

    private boolean isBannerDisPlayed() {
        if (bannerAds != null) {
            return bannerAds.isBannerDisPlayed();
        }
        return false;
    }

    private boolean isInterstitialDisPlayed() {
        if (interstitialAds != null) {
            return interstitialAds.isInterstitialDisPlayed();
        }
        return false;
    }

    private boolean isRewardDisPlayed() {
        if (rewardAds != null) {
            return rewardAds.isRewardedAdDisPlayed();
        }
        return false;
    }

    private boolean isSplashDisPlayed() {
        if (splashAds != null) {
            return splashAds.isSplashAdDisPlayed();
        }
        return false;
    }

    private long rewardTime() {
        if (rewardAds != null) {
            return rewardAds.rewardedTime();
        }
        return 0;
    }

    private long interstitialTime() {
        if (interstitialAds != null) {
            return interstitialAds.interstitialTime();
        }
        return 0;
    }

    private long splashTime() {
        if (splashAds != null) {
            return splashAds.splashTime();
        }
        return 0;
    }

    protected String getBannerSize() {
        if (bannerAds != null) {
            return bannerAds.getBannerSize();
        }
        // Default when no banner exists: the first value is 100, and the second is 50 dp converted
        // by ConvertUtils.dip2px.
        return "{100," + ConvertUtils.dip2px(50) + "}";
    }

    protected boolean isInterstitialReady() {
        if (interstitialAds != null) {
            return interstitialAds.isInterstitialReady();
        }
        return false;
    }

    protected boolean isRewardedAdReady() {
        // Uses the same null test as the return below, so the logged value matches the answer.
        TPUtil.tpLogDebug("isRewardedAdReady:" + (rewardAds != null && rewardAds.isRewardedAdReady()));
        if (rewardAds != null) {
            return rewardAds.isRewardedAdReady();
        }
        return false;
    }

    protected void showRewardedAd(String text) {
        TPUtil.tpLogDebug("showRewardedAd(String placement)");
        if (rewardAds != null) {
            TPUtil.tpLogDebug("placement;" + text);
            // The placement is set before showing so that this show call uses it.
            rewardAds.setPlacementId(text);
            rewardAds.showRewardedAd();
        }
    }


    protected void showMonetizeInterstitial(int placement) {
        if (interstitialAds != null) {
            interstitialAds.showInterstitial();
        }
    }

    private String getDeviceIdFromSP() {
        // Returns "" when no id has been stored.
        return SPUtils.getInstance().getString("device_id_check", "");
    }

    private void putDeviceIdToSP(String deviceId) {
        SPUtils.getInstance().put("device_id_check", deviceId);
    }

    /**
     * 设置 AppLovin 的用户标识
     * @param userid 用户id
     */
    public void setMaxUserID(String userid) {
        // Null or empty ids are ignored, leaving any earlier AppLovin identifier unchanged.
        if (userid != null && !userid.isEmpty()) {
            AppLovinSdk.getInstance(mActivity).setUserIdentifier(userid);
        }
    }

    /**
     * Maps "1" to 0, "2" to 2 and "3" to 5. Empty text and any other value give -1.
     */
    private int getTriggerCompatible(String text) {
        if (TextUtils.isEmpty(text)) {
            return -1;
        }
        int placement = -1;
        switch (text) {
            case "1":
                placement = 0;
                break;
            case "2":
                placement = 2;
                break;
            case "3":
                placement = 5;
                break;
        }
        return placement;
    }

}
