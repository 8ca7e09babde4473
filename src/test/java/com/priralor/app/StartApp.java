/*
 * Launches MainActivity and waits for the ad entitlement through AdsTest. It then prints the
 * lifecycle state, the WebView's last loaded URL, whether the bridge exists, the banner's
 * visibility and the requests site() recorded. It asserts nothing itself, so it fails only if a
 * step throws.
 */
package com.priralor.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import org.junit.Test;

/** The README's start: MainActivity in Robolectric against the stand-in site, saying what it shows. */
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        MainActivity activity = launch().get();
        WebView webView = webView(activity);
        AdsTest.waitForEntitlement(activity);
        System.out.println("MainActivity resumed: " + activity.getLifecycle().getCurrentState());
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Bridge PriraLorNativeReminders: " + (bridge(activity) != null ? "registered" : "missing"));
        System.out.println("Banner: " + (AdsTest.adContainer(activity).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("The stand-in site received: " + site().requests());
    }
}
