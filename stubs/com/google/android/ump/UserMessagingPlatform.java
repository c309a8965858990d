// Plain stand-in for Google UMP's UserMessagingPlatform: it has no consent form to show, so a required consent form ends
// in a FormError; the privacy-options form is shown and dismissed only while it is required, else it ends in a FormError.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {
    private static final int ERROR_NO_FORM = 1;
    private static final String NO_FORM_MESSAGE = "No consent form available";
    private static final String NO_PRIVACY_OPTIONS_FORM_MESSAGE = "Privacy options form is not required";
    private static final ConsentInformation sConsentInformation = new ConsentInformation();

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return sConsentInformation;
    }

    /**
     * Dismisses at once: with no error when no form is required, else with a FormError.
     */
    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        if (sConsentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            // Where Google's UMP would load and show the required form, this stub reports a
            // FormError at once.
            listener.onConsentFormDismissed(new FormError(ERROR_NO_FORM, NO_FORM_MESSAGE));
        } else {
            listener.onConsentFormDismissed(null);
        }
    }

    /**
     * Dismisses at once: with no error when the privacy-options form is required, else with a FormError.
     */
    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        if (sConsentInformation.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            listener.onConsentFormDismissed(null);
        } else {
            listener.onConsentFormDismissed(new FormError(ERROR_NO_FORM, NO_PRIVACY_OPTIONS_FORM_MESSAGE));
        }
    }

    /**
     * Answers the failure listener later on the main looper.
     */
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener successListener,
                                       OnConsentFormLoadFailureListener failureListener) {
        // Always fails, while the real call loads the form when one is available.
        new Handler(Looper.getMainLooper()).post(() ->
                failureListener.onConsentFormLoadFailure(new FormError(ERROR_NO_FORM, NO_FORM_MESSAGE)));
    }
}
