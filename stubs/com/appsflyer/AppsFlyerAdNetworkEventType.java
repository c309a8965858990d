// Plain stand-in for AppsFlyer's AppsFlyerAdNetworkEventType: the ad formats the ad classes name.
package com.appsflyer;

public enum AppsFlyerAdNetworkEventType {
    BANNER,
    INTERSTITIAL,
    REWARDED,
    APP_OPEN
}
