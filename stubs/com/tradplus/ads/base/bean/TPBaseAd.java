// Plain stand-in for the TradPlus SDK's TPBaseAd class.
package com.tradplus.ads.base.bean;

/**
 * The network's ad object behind a fill.
 */
public class TPBaseAd {
}
