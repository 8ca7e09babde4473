/* Stand-in for Google's consent SDK (UMP), which is not served here: see UserMessagingPlatform.java. */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
