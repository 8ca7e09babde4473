/* Stand-in for the Google Mobile Ads SDK, which is not served here: see MobileAds.java. */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {}
