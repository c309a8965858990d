// Plain stand-in for the TradPlus SDK's TPAdError class.
package com.tradplus.ads.base.bean;

/**
 * Why a load failed.
 */
public class TPAdError {

    private final int errorCode;
    private final String errorMsg;

    public TPAdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
