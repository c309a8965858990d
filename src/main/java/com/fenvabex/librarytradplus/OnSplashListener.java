/*
 * Callbacks for a splash ad: loaded with its ad info, failed with an error, or closed.
 */
package com.fenvabex.librarytradplus;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.splash.TPSplash;

public interface OnSplashListener {
    void onLoaded(TPSplash tpSplash, TPAdInfo tpAdInfo);

    void onLoadFailed(TPAdError adError);

    void onClosed();
}
