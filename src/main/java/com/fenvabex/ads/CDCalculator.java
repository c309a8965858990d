package com.fenvabex.ads;

/**
 * Cool-down calculator that a game may hand to its ads.
 */
public interface CDCalculator {
}
