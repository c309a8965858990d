/*
 * Wraps Google's User Messaging Platform to gather ad consent and reports the outcome through a
 * single Callback. getConsentInformation must run first, because it stores the activity, the
 * callback and the ConsentInformation in the shared instance. canRequestAds and
 * isShowPrivacyOptionsForm read that stored information and return false until it exists. The
 * consent info update runs first; the form is then loaded and shown only if required, and the
 * callback receives onSuccess or onFailed depending on whether ads may be requested.
 */
package com.fenvabex.ump;

import android.app.Activity;
import android.util.Log;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class UMPConsentUtil {
    private static final String TAG = "WJUtils#UMPConsentUtil";

    private static UMPConsentUtil instance;
    private ConsentInformation consentInformation;
    private ConsentForm consentForm;
    private Activity mActivity;
    private Callback mCallback;

    /**
     * Returns one shared instance, created on the first call, so the stored consent state is the
     * same for every caller.
     */
    public static UMPConsentUtil getInstance() {
        if (instance == null) {
            synchronized (UMPConsentUtil.class) {
                instance = new UMPConsentUtil();
            }
        }
        return instance;
    }

    public interface Callback {
        void onSuccess();

        void onFailed();
    }

    /**
     * isChildren sets the under-age-of-consent tag on the request. Each call replaces the stored
     * activity and callback, and the lambdas read the mCallback field, so a result from an earlier
     * unfinished call reaches the latest callback.
     */
    public void getConsentInformation(Activity activity, final boolean isChildren, final Callback callback) {
        mActivity = activity;
        mCallback = callback;
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(isChildren)
                .build();
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, (FormError loadAndShowError) -> {
                        if (loadAndShowError != null) {
                            // Consent gathering failed.
                            Log.w(TAG, String.format("%s: %s", loadAndShowError.getErrorCode(), loadAndShowError.getMessage()));
                        }
                        // Consent has been gathered.
                        Log.d(TAG, "conRequestAds is:" + consentInformation.canRequestAds());
                        // A form error is only logged, and the result depends on canRequestAds
                        // alone. Consent given in an earlier session can therefore still produce
                        // onSuccess.
                        if (consentInformation.canRequestAds()) {
                            mCallback.onSuccess();
                        } else {
                            mCallback.onFailed();
                        }
                    });
                },
                requestConsentError -> {
                    // Consent gathering failed.
                    Log.d(TAG, "request Consent info update fail:" + requestConsentError.getMessage());
                    // When the info update fails, no form is shown and the caller gets onFailed.
                    mCallback.onFailed();
                });
    }

    public void showPrivacyOptionsForm(Activity activity) {
        UserMessagingPlatform.showPrivacyOptionsForm(
                activity,
                formError -> {
                    if (formError != null) {
                        Log.d(TAG, "showPrivacyOptionsForm error; code = " + formError.getErrorCode()+";message = " + formError.getMessage());
                    }
                });
    }
    /**
     * Returns true only after getConsentInformation has run and the platform reports that privacy
     * options are required. Callers can use this to decide whether to offer
     * showPrivacyOptionsForm.
     */
    public boolean isShowPrivacyOptionsForm(){
        if (consentInformation !=null && consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            Log.d(TAG, "isShowPrivacyOptionsForm()=true");
            return true;
        }
        return false;
    }

    /**
     * Uses the activity and callback saved by getConsentInformation. The form is shown only when
     * the status is REQUIRED; otherwise onSuccess is called at once. After the form closes, only
     * an OBTAINED status gives onSuccess, and a load failure gives onFailed.
     */
    private void loadForm() {
        UserMessagingPlatform.loadConsentForm(
                mActivity,
                consentForm -> {
                    this.consentForm = consentForm;
                    Log.d(TAG, "consentInformation.getConsentStatus():" + consentInformation.getConsentStatus());
                    if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                        consentForm.show(mActivity,
                                formError -> {
                                    Log.d(TAG, "consentInformation.getConsentStatus2():" + consentInformation.getConsentStatus());
                                    if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                                        mCallback.onSuccess();
                                    } else {
                                        mCallback.onFailed();
                                    }
                                });
                    } else {
                        mCallback.onSuccess();
                    }
                },
                formError -> {
                    Log.d(TAG, "load consent form fail:" + formError.getMessage());
                    mCallback.onFailed();
                }
        );
    }

    /**
     * Returns false before getConsentInformation has run.
     */
    public boolean canRequestAds() {
        return consentInformation != null && consentInformation.canRequestAds();
    }
}
