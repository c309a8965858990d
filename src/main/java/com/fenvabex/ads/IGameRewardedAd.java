/*
 * The game's rewarded-ad calls; no cool-down calculator is handed in.
 */
package com.fenvabex.ads;

/**
 * A rewarded ad as the game drives it.
 */
public interface IGameRewardedAd {

    void doCacheCheck();

    void showRewardedAd();

    boolean isRewardedAdReady();

    void destroyRewardedAd();
}
