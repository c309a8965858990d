// Plain stand-in for the TradPlus SDK's LoadAdEveryLayerListener interface.
package com.tradplus.ads.open;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;

/**
 * Progress of a load through the mediation layers.
 */
public interface LoadAdEveryLayerListener {

    void oneLayerLoadStart(TPAdInfo tpAdInfo);

    void onBiddingStart(TPAdInfo tpAdInfo);

    void oneLayerLoadFailed(TPAdError tpAdError, TPAdInfo tpAdInfo);

    void onBiddingEnd(TPAdInfo tpAdInfo, TPAdError tpAdError);

    void oneLayerLoaded(TPAdInfo tpAdInfo);

    void onAdStartLoad(String adUnitId);

    void onAdIsLoading(String adUnitId);

    void onAdAllLoaded(boolean isSuccess);
}
