/*
 * The game's calls that show, hide and free a banner and poll whether it is ready.
 */
package com.fenvabex.ads;

/**
 * A banner ad as the game drives it.
 */
public interface IGameBanner {

    void showBanner(String args);

    void hideBanner();

    void destroyBanner();

    boolean isBannerShown();

    boolean isBannerReady();

    String getBannerSize();

    void setCDCalculator(CDCalculator cdCalculator);
}
