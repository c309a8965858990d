/*
 * Two calls only: showing a splash ad and freeing it.
 */
package com.fenvabex.ads;

/**
 * A splash ad as the game drives it.
 */
public interface IGameSplashAd {

    void showSplash();

    void destroySplash();
}
