/* Stand-in for Google's consent SDK (UMP), which is not served here: see UserMessagingPlatform.java. */
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
