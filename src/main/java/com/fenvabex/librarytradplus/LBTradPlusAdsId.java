/*
 * Reads ad unit IDs, the SDK key, a billing signature and a privacy policy link from the app's
 * metadata once, when the class is first loaded, and exposes them as mutable static fields.
 */
package com.fenvabex.librarytradplus;

import com.fenvabex.utils.MetaDataUtils;

public class LBTradPlusAdsId {
    public static String TP_BANNER_ID;
    public static String TP_INTERSTITIAL_ID;
    public static String TP_VIDEO_ID;
    public static String TP_SPLASH_ID;
    public static String TP_MREC_ID;

    public static String GOOGLE_IAB_SIGNATURE_BASE64;
    public static String TP_PRIVACY_POLICY;//隐私政策连接
    public static String TP_SDK_KEY;

    static{
        // Each value is looked up by a key equal to its field name; what a missing key yields
        // depends on MetaDataUtils.
        TP_BANNER_ID = MetaDataUtils.getValueCaseToString("TP_BANNER_ID");
        TP_INTERSTITIAL_ID = MetaDataUtils.getValueCaseToString("TP_INTERSTITIAL_ID");
        TP_VIDEO_ID = MetaDataUtils.getValueCaseToString("TP_VIDEO_ID");
        TP_SPLASH_ID = MetaDataUtils.getValueCaseToString("TP_SPLASH_ID");
        TP_MREC_ID = MetaDataUtils.getValueCaseToString("TP_MREC_ID");
        GOOGLE_IAB_SIGNATURE_BASE64 = MetaDataUtils.getValueCaseToString("GOOGLE_IAB_SIGNATURE_BASE64");
        TP_PRIVACY_POLICY = MetaDataUtils.getValueCaseToString("TP_PRIVACY_POLICY");
        TP_SDK_KEY = MetaDataUtils.getValueCaseToString("TP_SDK_KEY");
    }
}
