/*
 * The game's calls on an interstitial: a cache check, showing, freeing and readiness polling.
 */
package com.fenvabex.ads;

/**
 * An interstitial ad as the game drives it.
 */
public interface IGameInterstitial {

    void doCacheCheck();

    void showInterstitial();

    void destroyInterstitial();

    boolean isInterstitialReady();

    void setCDCalculator(CDCalculator cdCalculator);
}
