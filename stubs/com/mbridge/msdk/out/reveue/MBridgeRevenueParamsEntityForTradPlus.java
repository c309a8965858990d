// Plain stand-in for Mintegral's MBridgeRevenueParamsEntityForTradPlus: what the ad classes hand to the revenue tracker.
package com.mbridge.msdk.out.reveue;

public class MBridgeRevenueParamsEntityForTradPlus {
    private final String attributionPlatformName;
    private final String attributionUserId;
    private String tradPlusAdInfo;
    private String dspName;
    private String dspInfo;

    public MBridgeRevenueParamsEntityForTradPlus(String attributionPlatformName, String attributionUserId) {
        this.attributionPlatformName = attributionPlatformName;
        this.attributionUserId = attributionUserId;
    }

    public void setTradPlusAdInfo(String tradPlusAdInfo) {
        this.tradPlusAdInfo = tradPlusAdInfo;
    }

    public void setDspInfo(String dspName, String dspInfo) {
        this.dspName = dspName;
        this.dspInfo = dspInfo;
    }

    @Override
    public String toString() {
        return "{attributionPlatform=" + attributionPlatformName + ", attributionUserId=" + attributionUserId
                + ", dspName=" + dspName + ", dspInfo=" + dspInfo + ", tradPlusAdInfo=" + tradPlusAdInfo + "}";
    }
}
