// Plain stand-in for Google UMP's ConsentInformation: the consent state, "not required" until a test sets it.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class ConsentInformation {
    private static final String TAG = "ConsentInformation";
    /**
     * Starts at NOT_REQUIRED and has no UNKNOWN status, while Google's UMP reports UNKNOWN for
     * both statuses until a consent info update has succeeded.
     */
    private static ConsentStatus sConsentStatus = ConsentStatus.NOT_REQUIRED;
    private static PrivacyOptionsRequirementStatus sPrivacyOptionsRequirementStatus =
            PrivacyOptionsRequirementStatus.NOT_REQUIRED;

    public enum ConsentStatus {
        NOT_REQUIRED,
        REQUIRED,
        OBTAINED
    }

    public enum PrivacyOptionsRequirementStatus {
        NOT_REQUIRED,
        REQUIRED
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    /**
     * Sets the state that every ConsentInformation answers with; only tests call it. Setting both
     * to NOT_REQUIRED restores the state the stand-in starts with.
     */
    public static void setState(ConsentStatus consentStatus,
                                PrivacyOptionsRequirementStatus privacyOptionsRequirementStatus) {
        sConsentStatus = consentStatus;
        sPrivacyOptionsRequirementStatus = privacyOptionsRequirementStatus;
    }

    /**
     * Answers later on the main looper, never inside this call; the state is the stand-in's own.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        Log.d(TAG, "requestConsentInfoUpdate tagForUnderAgeOfConsent=" + params.tagForUnderAgeOfConsent
                + " consentStatus=" + sConsentStatus);
        // Always succeeds and leaves the state as it was, never calling failureListener; the real
        // call fetches the status from Google's servers and can fail.
        new Handler(Looper.getMainLooper()).post(successListener::onConsentInfoUpdateSuccess);
    }

    /**
     * True when consent is not required or has been obtained.
     */
    public boolean canRequestAds() {
        return sConsentStatus == ConsentStatus.NOT_REQUIRED || sConsentStatus == ConsentStatus.OBTAINED;
    }

    public ConsentStatus getConsentStatus() {
        return sConsentStatus;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return sPrivacyOptionsRequirementStatus;
    }
}
