// Plain stand-in for the TradPlus SDK's TPAdInfo class.
package com.tradplus.ads.base.bean;

/**
 * What is known of a fill: the unit, the source network and its price (eCPM, in USD per
 * thousand impressions). Fields that the stand-in does not know stay null.
 */
public class TPAdInfo {
    public String tpAdUnitId;
    public String true_adunit_id;
    public String adSourceName;
    public String adNetworkId;
    public String adSourceId;
    public String ecpm;
    public String ecpmcny;
    public String ecpmExact;
    public String ecpmLevel;
    public String ecpmPrecision;
    public String loadTime;
    public String rewardName;
    public String rewardNumber;
    public String isBiddingNetwork;
    public String waterfallIndex;
    public String requestId;
    public String impressionId;
    public String subChannel;
    public String channel;
    public String isoCode;
    public String sceneId;
    public String configString;
    public String networkType;
    public String bucketId;
    public String segmentId;
    public String adSourcePlacementId;
    public String customShowData;
    public String isBottom;
    public String placementAdType;
    public String video_protocol;
    public String is_exclusive;
    public String bannerW;
    public String bannerH;
    public String format;
}
