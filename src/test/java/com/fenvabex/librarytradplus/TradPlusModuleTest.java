/*
 * Runs the app's launcher activity under Robolectric and drives the ad module the way native code
 * does. Messages go in through ModuleProvider's onReceiveCppMessage or
 * onReceiveCppMessageAndReturn. Every message WJUtils passes back is captured as "what param" plus
 * its text. Ad answers come from StandInAd, whose fill and eCPM a test may set before start. Most
 * tests start, send a code, idle the main looper so posted work runs, then assert on the captured
 * messages, on the child count of AdsUtils' SDK frame, or on SDK state.
 */
package com.fenvabex.librarytradplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.applovin.sdk.AppLovinSdk;
import com.facebook.ads.AdSettings;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.utils.AdsUtils;
import com.google.android.ump.ConsentInformation;
import com.pelbelix.unpacking.cozy.decor.pocket.life.MainActivity;
import com.tradplus.ads.base.StandInAd;
import com.tradplus.ads.base.TradPlus;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.TradPlusSdk;
import com.tradplus.ads.open.splash.TPSplash;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import wj.utils.WJUtils;

/**
 * The ad module's jobs, driven as the game drives them: Robolectric starts the launcher activity,
 * messages go in through ModuleProvider, and what WJUtils hands out is recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class TradPlusModuleTest {

    /** "what param" of each message handed to the native side, and its text. */
    private final List<String> sent = new ArrayList<>();
    /**
     * Parallel to sent: the same index belongs to the same message, which textOf depends on.
     */
    private final List<String> texts = new ArrayList<>();
    /**
     * Replaced on every start, so it always points at the latest MainActivity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // StandInAd, consent and Facebook data-processing settings are set through static calls,
        // so they are reset both before and after each test to keep one test's settings out of the
        // next.
        resetStandIns();
        // The lists are not cleared here, so messages produced during start stay recorded until
        // the next send clears them.
        WJUtils.setCppMessageReceiver((what, param, text) -> {
            sent.add(what + " " + param);
            texts.add(text);
        });
    }

    @After
    public void tearDown() {
        resetStandIns();
        WJUtils.setCppMessageReceiver(null);
    }

    private static void resetStandIns() {
        StandInAd.reset();
        ConsentInformation.setState(ConsentInformation.ConsentStatus.NOT_REQUIRED,
                ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED);
        AdSettings.setDataProcessingOptions(null);
    }

    private void start() {
        // setup runs create, start, resume and visible; each call builds a new MainActivity on the
        // same application.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private void send(int what, String text) {
        // Clearing first means the lists hold only what this message and the looper idle that
        // follows produce.
        sent.clear();
        texts.clear();
        ModuleProvider.get().onReceiveCppMessage(what, text);
        // idle runs only tasks that are already due; delayed work such as the splash close or
        // retries needs idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String ask(int what) {
        return ModuleProvider.get().onReceiveCppMessageAndReturn(what, "");
    }

    private String textOf(String whatParam) {
        // lastIndexOf takes the latest message with that code; if it was never sent, the index is
        // -1 and texts.get throws.
        return texts.get(sent.lastIndexOf(whatParam));
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int frameChildren() {
        return AdsUtils.getSDKViewFrame().getChildCount();
    }

    @Test
    public void startInitsSdkGathersConsentCachesAdsAndShowsColdSplash() {
        start();
        assertTrue(TradPlusSdk.getIsInit());
        // Start alone reports "182 0" then "184 0", and the first text is the network name.
        assertEquals(Arrays.asList("182 0", "184 0"), sent);
        assertEquals("StandInNetwork", texts.get(0));
        // The single frame child is the cold splash.
        assertEquals(1, frameChildren());
    }

    @Test
    public void removeSplashIsStoredAndSkipsColdSplashOnNextStart() {
        start();
        send(0xDE, "");
        controller.pause().stop().destroy();
        // The next start: the application's start again (a new module), then the launcher.
        RuntimeEnvironment.getApplication().onCreate();
        start();
        // No child after the fresh start, so the setting sent by message 0xDE outlived the
        // destroyed activity and the re-created application.
        assertEquals(0, frameChildren());
    }

    @Test
    public void consentQueryAndPrivacyForm() {
        start();
        // With both consent statuses NOT_REQUIRED the answer is "11"; making privacy options
        // REQUIRED changes only the second character, to "10".
        assertEquals("11", ask(0x008A));
        ConsentInformation.setState(ConsentInformation.ConsentStatus.NOT_REQUIRED,
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED);
        assertEquals("10", ask(0x008A));
        // While privacy options are required, 0x051E logs no form error; once they are not
        // required, the same message logs "showPrivacyOptionsForm error" under the
        // WJUtils#UMPConsentUtil tag.
        send(0x051E, "");
        assertFalse(loggedPrivacyFormError());
        ConsentInformation.setState(ConsentInformation.ConsentStatus.NOT_REQUIRED,
                ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED);
        send(0x051E, "");
        assertTrue(loggedPrivacyFormError());
    }

    private static boolean loggedPrivacyFormError() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WJUtils#UMPConsentUtil")) {
            if (item.msg.startsWith("showPrivacyOptionsForm error")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void maxUserIdReachesAppLovin() {
        start();
        send(0x1B77, "player-42");
        assertEquals("player-42", AppLovinSdk.getInstance(RuntimeEnvironment.getApplication()).getUserIdentifier());
        // An empty text leaves the previously set user identifier in place.
        send(0x1B77, "");
        assertEquals("player-42", AppLovinSdk.getInstance(RuntimeEnvironment.getApplication()).getUserIdentifier());
    }

    @Test
    public void gdprConsentSetsPrivacyUserAgree() {
        start();
        send(0x0084, "1");
        assertTrue(TradPlus.isPrivacyUserAgree());
        send(0x0084, "0");
        assertFalse(TradPlus.isPrivacyUserAgree());
    }

    @Test
    public void bannerStartShowHideRemoveAndQueries() {
        start();
        // Waiting out TPSplash.CLOSE_DELAY_MS closes the cold splash, so the banner container
        // becomes frame child 0 and the later zero count is reached once the banner is removed.
        idleFor(TPSplash.CLOSE_DELAY_MS);
        send(0x1B62, "");
        // Loading reports "180 0"; before showing, the size query gives zero height and query 57
        // gives "N".
        assertEquals(Arrays.asList("180 0"), sent);
        assertEquals("{320,0}", ask(102));
        assertEquals("N", ask(57));
        // "0,0,-2" shows the banner aligned to the parent bottom and reports "188 0".
        send(12, "0,0,-2");
        assertEquals(Arrays.asList("188 0"), sent);
        RelativeLayout container = (RelativeLayout) AdsUtils.getSDKViewFrame().getChildAt(0);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(RelativeLayout.TRUE, rule(container, RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals("Y", ask(36));
        assertEquals("Y", ask(57));
        idleFor(100);
        // Robolectric's default screen: 320 dp wide at density 1, the banner 50 dp high once laid out.
        assertEquals("{320,50}", ask(102));
        // Hiding sets INVISIBLE rather than removing the container, so it can be shown again.
        send(13, "");
        assertEquals(View.INVISIBLE, container.getVisibility());
        assertEquals("N", ask(36));
        assertEquals("N", ask(57));
        // "0,0,-1" moves the same container to the top, and the bottom rule is cleared to 0.
        send(12, "0,0,-1");
        assertEquals(RelativeLayout.TRUE, rule(container, RelativeLayout.ALIGN_PARENT_TOP));
        assertEquals(0, rule(container, RelativeLayout.ALIGN_PARENT_BOTTOM));
        // Message 35 removes the container from the frame, and all three queries return to their
        // unloaded answers.
        send(35, "");
        assertEquals(0, frameChildren());
        assertEquals("N", ask(36));
        assertEquals("N", ask(57));
        assertEquals("{320,0}", ask(102));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void bannerSizeIsInPixelsAtDensityTwo() {
        start();
        send(0x1B62, "");
        send(12, "0,0,-2");
        idleFor(100);
        assertEquals("{640,100}", ask(102));
    }

    private static int rule(View view, int verb) {
        // getRules is indexed by verb; a set rule holds RelativeLayout.TRUE (-1) and an absent one
        // holds 0.
        return ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules()[verb];
    }

    @Test
    public void interstitialReadyAndShow() {
        start();
        assertEquals("1", ask(118));
        send(31, "1");
        // Showing reports "119 0", "120 0", then the "188 0" revenue report, then "182 0" as at
        // start, after which ready reads "1" again.
        assertEquals(Arrays.asList("119 0", "120 0", "188 0", "182 0"), sent);
        assertEquals("1", ask(118));
    }

    @Test
    public void rewardedReadyAndShowWithPlacement() {
        start();
        assertEquals("1", ask(52));
        send(51, "level_end");
        // The rewarded show reports "54 0", "53 1" with the network name as text, "188 0", "55 0"
        // and "184 0", and a second show still produces "53 1".
        assertEquals(Arrays.asList("54 0", "53 1", "188 0", "55 0", "184 0"), sent);
        assertEquals("StandInNetwork", textOf("53 1"));
        assertEquals("1", ask(52));
        send(51, "level_end");
        assertTrue(sent.contains("53 1"));
    }

    @Test
    public void rewardedWithInvalidIdShowsNothing() {
        start();
        sent.clear();
        // Built directly with "****" as the unit id, outside the module; showing it sends nothing
        // to the native side.
        new RewardAds(controller.get(), "****").showRewardedAd();
        assertTrue(sent.isEmpty());
    }

    @Test
    public void splashListenerHearsLoadCloseAndFailure() {
        start();
        List<String> heard = new ArrayList<>();
        OnSplashListener listener = new OnSplashListener() {
            @Override
            public void onLoaded(TPSplash tpSplash, TPAdInfo tpAdInfo) {
                heard.add("loaded " + tpAdInfo.adSourceName);
            }

            @Override
            public void onLoadFailed(TPAdError adError) {
                heard.add("failed " + adError.getErrorCode());
            }

            @Override
            public void onClosed() {
                heard.add("closed");
            }
        };
        new SplashAds().startSplashAds(controller.get(), "tp_splash_placeholder", "Splash", listener);
        // The first idle delivers the load and CLOSE_DELAY_MS then closes the splash; after fill
        // is turned off, the second attempt reports only the NO_FILL code, with no close.
        shadowOf(Looper.getMainLooper()).idle();
        idleFor(TPSplash.CLOSE_DELAY_MS);
        StandInAd.setFill("tp_splash_placeholder", false);
        new SplashAds().startSplashAds(controller.get(), "tp_splash_placeholder", "Splash", listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("loaded StandInNetwork", "closed", "failed " + StandInAd.NO_FILL), heard);
    }

    @Test
    @Config(instrumentedPackages = {"com.fenvabex.librarytradplus"})
    public void hotSplashOnlyAfterMoreThanTwentySecondsInBackground() {
        start();
        controller.pause();
        // Five seconds and exactly 20 000 ms in the background show no splash, and 20 001 ms shows
        // one, so the bound is strictly greater than 20 seconds.
        idleFor(5000);
        controller.resume();
        assertEquals(0, frameChildren());
        controller.pause();
        idleFor(20000);
        controller.resume();
        assertEquals(0, frameChildren());
        controller.pause();
        idleFor(20001);
        controller.resume();
        assertEquals(1, frameChildren());
    }

    @Test
    public void returnQueries() {
        start();
        assertEquals("1", ask(0x1B8A));
        // The 0xEA61 answer is non-empty and the same on a second query.
        String appsFlyerId = ask(0xEA61);
        assertFalse(appsFlyerId.isEmpty());
        assertEquals(appsFlyerId, ask(0xEA61));
        assertEquals("0", ask(79));
    }

    /**
     * Own sandbox (its instrumentation differs), because TPUtil keeps the first preferences it
     * opens in a static field, and each test has a new application.
     */
    @Test
    @Config(instrumentedPackages = {"com.fenvabex.librarytradplus.utils"})
    public void revenueReportAndTroasCache() throws Exception {
        // Each shown ad adds its eCPM divided by 1000: the cold splash at 4 gives 0.004, and the
        // interstitial at 5 adds 0.005 for 0.009. After the rewarded show at 2, the cache reads 0.
        StandInAd.setEcpm("tp_splash_placeholder", "4");
        StandInAd.setEcpm("tp_interstitial_placeholder", "5");
        StandInAd.setEcpm("tp_video_placeholder", "2");
        start();
        assertEquals(0.004f, troasCache(), 1e-7f);
        send(31, "1");
        assertEquals(0.009f, troasCache(), 1e-7f);
        // The 188 text is JSON whose adRevenue is the same eCPM/1000 value, written as a plain
        // string.
        JSONObject revenue = new JSONObject(textOf("188 0"));
        assertEquals(2, revenue.getInt("adFormat"));
        assertEquals("0.005", revenue.getString("adRevenue"));
        assertEquals("USD", revenue.getString("adCurrency"));
        assertEquals("StandInNetwork", revenue.getString("adNetwork"));
        send(51, "level_end");
        assertEquals(0f, troasCache(), 0f);
    }

    private static float troasCache() {
        // The -1 default keeps a missing key apart from a stored 0.
        return RuntimeEnvironment.getApplication().getSharedPreferences("TaichiTroasCache", Context.MODE_PRIVATE)
                .getFloat("TaichiTroasCache", -1);
    }

    @Test
    public void activityDestroyReachesTheAdsAndRecreateCachesThemAgain() {
        start();
        idleFor(TPSplash.CLOSE_DELAY_MS);
        send(0x1B62, "");
        send(12, "0,0,-2");
        // Frame child 0 is the container, whose first child holds the ad view; its one child is
        // checked to be removed on destroy.
        ViewGroup banner = (ViewGroup) ((ViewGroup) AdsUtils.getSDKViewFrame().getChildAt(0)).getChildAt(0);
        assertEquals(1, banner.getChildCount());
        // Destroying the activity drops readiness of both ads and clears the banner view; the next
        // start loads both again.
        controller.pause().stop().destroy();
        assertEquals("0", ask(118));
        assertEquals("0", ask(52));
        assertEquals(0, banner.getChildCount());
        start();
        assertEquals("1", ask(118));
        assertEquals("1", ask(52));
    }

    @Test
    public void rewardedAndInterstitialLoadFailuresRetryAfterInterval() {
        // Fill is turned off before start, so the first loads fail and report "185 0". Because
        // sent is not cleared, the contains checks see every message since setUp. Nothing reloads
        // at 9999 ms; at 10 000 ms both retries succeed, reporting "184 0" and "182 0".
        StandInAd.setFill("tp_video_placeholder", false);
        StandInAd.setFill("tp_interstitial_placeholder", false);
        start();
        assertTrue(sent.contains("185 0"));
        assertEquals("0", ask(52));
        StandInAd.setFill("tp_video_placeholder", true);
        StandInAd.setFill("tp_interstitial_placeholder", true);
        idleFor(9999);
        assertFalse(sent.contains("184 0"));
        assertFalse(sent.contains("182 0"));
        idleFor(1);
        assertTrue(sent.contains("184 0"));
        assertEquals("1", ask(52));
        assertTrue(sent.contains("182 0"));
        assertEquals("1", ask(118));
    }

    @Test
    public void iabtcfAdditionalConsentWith89ClearsDataProcessingOptions() {
        // The IABTCF keys live in the default preferences of the shared application, so they
        // persist across the three starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("IABTCF_gdprApplies", 1).putString("IABTCF_AddtlConsent", "2~7.12~dv.").commit();
        // "12" is the only id in the consented section, so the options stay null.
        start();
        assertNull(AdSettings.getDataProcessingOptions());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("IABTCF_AddtlConsent", "2~7.189~dv.89").commit();
        // Neither the "89" inside "189" nor the one after "dv." counts, so the id must be a whole
        // entry of the consented section.
        start();
        assertNull(AdSettings.getDataProcessingOptions());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("IABTCF_AddtlConsent", "2~7.89~dv.").commit();
        // With 89 as a consented entry, the options are cleared to an empty array rather than left
        // null.
        start();
        assertArrayEquals(new String[0], AdSettings.getDataProcessingOptions());
    }
}
