/*
 * Reports TradPlus ad impression revenue to AppsFlyer and Firebase Analytics, and formats revenue
 * values and ad info for logs. Both reporting methods turn the ecpm string, a price per thousand
 * impressions, into a per-impression value by dividing by 1000, and they stop when that value is
 * zero or less. Firebase reporting keeps a running total in a private shared-preferences file,
 * held in a static field created on the first call. It sends a total event once the sum reaches
 * 0.01 and then resets the sum. Debug logging happens only when the application is debuggable.
 */
package com.fenvabex.librarytradplus.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.appsflyer.AFAdRevenueData;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.MediationNetwork;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.utils.LogUtils;
import com.tradplus.ads.base.bean.TPAdInfo;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Map;

public class TPUtil {
    /**
     * Opened on the first Firebase report and then reused. It holds the accumulated revenue that
     * has not yet been sent as a total event.
     */
    private static SharedPreferences taichiPref;
    /**
     * 打印日志
     */
    public static void tpLogDebug(String message){
        // Logs go out only for debuggable builds. The check runs on every call and reads the flags
        // of the application obtained through ModuleProvider.
        if (!isApkInDebug(ModuleProvider.get().getApplication())){
            return;
        }
        LogUtils.D( "TradPlus - " + message);
    }

    public static boolean isApkInDebug(Context ctx) {
        try {
            ApplicationInfo info = ctx.getApplicationInfo();
            // FLAG_DEBUGGABLE is one bit in the flags mask, so it is tested with a bitwise AND.
            // Any exception yields false, which turns logging off.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * AppFlyer上报收益
     */
    public static void afLogAdRevenue(TPAdInfo ad,  String ad_type) {
        // Dividing by 1000 gives the revenue for this single impression, so "2.5" becomes 0.0025.
        // An empty ecpm leaves the value at 0 and the method returns without reporting. A
        // non-numeric ecpm makes parseDouble throw NumberFormatException.
        double adecpm = 0;
        if (!TextUtils.isEmpty(ad.ecpm)){
            adecpm = Double.parseDouble(ad.ecpm)/1000d;
        }
        if (adecpm <= 0){
            LogUtils.D("ad.ecpm/1000 <= 0..");
            return;
        }
        if (!TextUtils.isEmpty(ad.ecpm)){
            adecpm = Double.parseDouble(ad.ecpm)/1000d;
        }
        // Revenue goes to AppsFlyer in USD, with the ad source as the network and TradPlus as the
        // mediation. The extra parameters identify the unit, the caller-supplied ad type and the
        // source placement.
        AFAdRevenueData afadRevenueData = new AFAdRevenueData(ad.adSourceName, MediationNetwork.TRADPLUS, "USD", adecpm);
        Map<String, Object> adAdditionalParameters = new HashMap<>();
        adAdditionalParameters.put("ad_unit", ad.tpAdUnitId);
        adAdditionalParameters.put("ad_type", ad_type);
        adAdditionalParameters.put("placement", ad.adSourcePlacementId);
        AppsFlyerLib.getInstance().logAdRevenue(afadRevenueData, adAdditionalParameters);
        LogUtils.D("Tradplus Ad Revenue Send AF..");
    }

    /**
     * Fixes the decimal separator to '.' whatever the device locale, rounds to six decimals, then
     * strips trailing zeros. For example, 0.0025 formats as "0.002500" and is returned as
     * "0.0025", and 0 is returned as "0".
     */
    public static String getRevenueString(double revenue){
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("0.000000");
        df.setDecimalFormatSymbols(symbols);
        return new BigDecimal(df.format(revenue)).stripTrailingZeros().toPlainString();
    }
    /**
     * Firebase 回传广告收益
     */
    public static void sendFireBaseImpressionAction(Context activityContext, TPAdInfo ad) {
        // Uses the same per-impression conversion as afLogAdRevenue. Nothing is logged or cached
        // when the value is not positive.
        double adecpm = 0;
        if (!TextUtils.isEmpty(ad.ecpm)){
            adecpm = Double.parseDouble(ad.ecpm)/1000d;
        }
        if (adecpm <= 0){
            LogUtils.D("ad.ecpm/1000 <= 0..");
            return;
        }

        // The preferences file is opened once, from whichever context arrives first, and kept in
        // the static field for later calls.
        if (taichiPref == null){
            taichiPref = activityContext.getSharedPreferences("TaichiTroasCache",Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor taichiEdit = taichiPref.edit();
        if (!TextUtils.isEmpty(ad.ecpm)){
            adecpm = Double.parseDouble(ad.ecpm)/1000d;
        }
        TPUtil.tpLogDebug("ad_impression---ad_platform:tradplus"+",ad_source:" + ad.adSourceName
                +",ad_format:"+ ad.format+",ad_unit_name:"+ad.tpAdUnitId+",value:"+adecpm);
        // The same bundle is sent under two event names, ad_impression and Ad_Impression_Revenue.
        Bundle tp_event = new Bundle();
        tp_event.putString("ad_platform", "tradplus");
        tp_event.putString("ad_source", ad.adSourceName);
        tp_event.putString("ad_format", ad.format);
        tp_event.putString("ad_unit_name", ad.tpAdUnitId);
        tp_event.putDouble("value", adecpm);
        tp_event.putString("currency", "USD");
        FirebaseAnalytics.getInstance(activityContext).logEvent("ad_impression", tp_event);
        LogUtils.D( "Firebase send event success");
        FirebaseAnalytics.getInstance(activityContext).logEvent("Ad_Impression_Revenue", tp_event);

        /*Total_Ads_Revenue_001 广告收益累计金额*/
        float cacheRevenue = taichiPref.getFloat("TaichiTroasCache", 0);
        // Revenue accumulates across impressions as a float. Once the sum reaches 0.01 it is sent
        // as Total_Ads_Revenue_001 and the cache is reset to 0; otherwise the sum is stored for
        // the next call. For example, a cache of 0.006 plus 0.005 gives 0.011, which is sent and
        // reset, while 0.003 plus 0.004 gives 0.007, which is stored.
        float totalRevenue = (float) (cacheRevenue+adecpm);
        if (totalRevenue >= 0.01) {
            Bundle total_revenue_event = new Bundle();
            total_revenue_event.putDouble("value", totalRevenue); // 注意这里传入参数 value
            total_revenue_event.putString("currency", "USD");

            FirebaseAnalytics.getInstance(activityContext).logEvent("Total_Ads_Revenue_001", total_revenue_event);

            taichiEdit.putFloat("TaichiTroasCache", 0);
        }else {
            taichiEdit.putFloat("TaichiTroasCache", totalRevenue);
        }
        // commit writes synchronously, so the updated total is on disk before the method returns.
        taichiEdit.commit();
    }

    /**
     * Builds a multi-line dump of the ad info for logging. Each of the three price fields is shown
     * divided by 1000 when present and shown raw when empty or null.
     */
    public static String toString(TPAdInfo ad) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("----------------------")
                .append("\n").append("tpAdUnitId:").append(ad.tpAdUnitId)
                .append("\n").append("true_adunit_id:").append(ad.true_adunit_id)
                .append("\n").append("adSourceName:").append(ad.adSourceName)
                .append("\n").append("adNetworkId:").append(ad.adNetworkId)
                .append("\n").append("adSourceId:").append(ad.adSourceId)
                .append("\n").append("ecpm:");
                if (!TextUtils.isEmpty(ad.ecpm)){
                    stringBuffer.append(Double.parseDouble(ad.ecpm)/1000d);
                }else {
                    stringBuffer.append(ad.ecpm);
                }
                stringBuffer.append("\n").append("ecpmcny:");
                if (!TextUtils.isEmpty(ad.ecpmcny)){
                    stringBuffer.append(Double.parseDouble(ad.ecpmcny)/1000d);
                }else {
                    stringBuffer.append(ad.ecpmcny);
                }
                stringBuffer.append("\n").append("ecpmExact:");
                if (!TextUtils.isEmpty(ad.ecpmExact)){
                    stringBuffer.append(Double.parseDouble(ad.ecpmExact)/1000d);
                }else {
                    stringBuffer.append(ad.ecpmExact);
                }

        stringBuffer.append("\n").append("ecpmLevel:").append(ad.ecpmLevel)
                .append("\n").append("ecpmPrecision:").append(ad.ecpmPrecision)
                .append("\n").append("loadTime:").append(ad.loadTime)
                .append("\n").append("rewardName:").append(ad.rewardName)
                .append("\n").append("rewardNumber:").append(ad.rewardNumber)
                .append("\n").append("isBiddingNetwork:").append(ad.isBiddingNetwork)
                .append("\n").append("waterfallIndex:").append(ad.waterfallIndex)
                .append("\n").append("requestId:").append(ad.requestId)
                .append("\n").append("impressionId:").append(ad.impressionId)
                .append("\n").append("subChannel:").append(ad.subChannel)
                .append("\n").append("channel:").append(ad.channel)
                .append("\n").append("iso:").append(ad.isoCode)
                .append("\n").append("sceneId:").append(ad.sceneId)
                .append("\n").append("configString:").append(ad.configString)
                .append("\n").append("networkType:").append(ad.networkType)
                .append("\n").append("bucketId:").append(ad.bucketId)
                .append("\n").append("segmentId:").append(ad.segmentId)
                .append("\n").append("adSourcePlacementId:").append(ad.adSourcePlacementId)
                .append("\n").append("customShowData:").append(ad.customShowData)
                .append("\n").append("isBottom:").append(ad.isBottom)
                .append("\n").append("placementAdType:").append(ad.placementAdType)
                .append("\n").append("video_protocol:").append(ad.video_protocol)
                .append("\n").append("is_exclusive:").append(ad.is_exclusive)
                .append("\n").append("bannerW:").append(ad.bannerW)
                .append("\n").append("bannerH:").append(ad.bannerH)
                .append("\n");

        return  stringBuffer.toString();
    }
}
