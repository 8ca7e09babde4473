/*
 * Stand-in for Google's User Messaging Platform consent SDK (com.google.android.ump), which is not
 * served here. Consent needs no form here: once the consent information is updated, ads may be
 * requested, and privacy options are not required.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private static ConsentInformation consentInformation;

    private UserMessagingPlatform() {}

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (consentInformation == null) consentInformation = new ConsentInformation();
        return consentInformation;
    }

    /** No form is required, so the listener hears at once that none was dismissed with an error. */
    public static void loadAndShowConsentFormIfRequired(
            Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener
    ) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
    }

    public static void showPrivacyOptionsForm(
            Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener
    ) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(
                new FormError("Privacy options are not required.")
        ));
    }
}
