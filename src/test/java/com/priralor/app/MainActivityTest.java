/*
 * Checks MainActivity's WebView shell under Robolectric. It covers the first load and back
 * handling, and how the WebViewClient answers requests when the network is down or the site fails.
 * It also covers which links stay in the WebView and a few bridge calls for version and theme.
 * Requests are fed straight into the client's callbacks through the request helper, and
 * online(false) and online(true) set the network state each test depends on.
 */
package com.priralor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import androidx.core.view.WindowCompat;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Launch, the offline copy of the site, links and the small bridge calls. */
public class MainActivityTest extends AppTest {
    /**
     * Builds a minimal GET request with no headers, used to call the client's intercept, override
     * and error callbacks directly. mainFrame decides whether the request counts as a page load or
     * a subresource.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void launchLoadsTheSiteWithTheBridgeAndBackWalksHistory() {
        MainActivity activity = launch().get();
        WebView webView = webView(activity);
        // Launch loads the site root and sets a light status bar, #f1f3ff with dark icons.
        assertEquals("https://priralor.example/", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(bridge(activity));
        assertEquals(Color.parseColor("#f1f3ff"), activity.getWindow().getStatusBarColor());
        assertTrue(WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
                .isAppearanceLightStatusBars());

        // Back goes back through WebView history when there is some, and finishes the activity
        // only when there is none.
        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineServesTheBundledSiteAndReloadsWhenTheNetworkIsBack() throws Exception {
        online(false);
        ActivityController<MainActivity> controller = launch();
        WebView webView = webView(controller.get());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Offline, the WebView prefers its cache over the network.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());

        // The bundled index is served as HTML marked no-store, which keeps the WebView from
        // caching it. It references the bundled logo, which is served as PNG.
        WebResourceResponse index = client.shouldInterceptRequest(webView, request("https://priralor.example/", true));
        assertEquals("text/html", index.getMimeType());
        assertEquals("no-store", index.getResponseHeaders().get("Cache-Control"));
        assertTrue(new String(index.getData().readAllBytes()).contains("/priralor-logo.png"));
        assertEquals("image/png", client.shouldInterceptRequest(webView, request("https://priralor.example/priralor-logo.png", false)).getMimeType());

        // Coming back online and resuming restores the default cache mode, reloads once, and stops
        // intercepting the root.
        online(true);
        controller.pause().resume();
        idle();
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertNull(client.shouldInterceptRequest(webView, request("https://priralor.example/", true)));
    }

    @Test
    public void offlineAssetMapCoversPagesAndLogosOnly() throws Exception {
        online(false);
        WebView webView = webView(launch().get());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Page paths are matched in several spellings (bare, with a trailing slash, or ending in
        // .html), alongside the two bundled logos.
        for (String path : new String[]{"/admin", "/admin/", "/admin.html", "/dashboard", "/dashboard.html", "/index.html",
                "/priralor-logo-dark-192.png", "/priralor-logo-512.png"}) {
            assertNotNull(path, client.shouldInterceptRequest(webView, request("https://priralor.example" + path, true)));
        }
        // Anything outside the map gets null and goes to the network: other logo sizes or names,
        // API calls, another host, and the plain http scheme.
        for (String url : new String[]{"https://priralor.example/priralor-logo-256.png", "https://priralor.example/lifetrack-logo.png",
                "https://priralor.example/api/monetization/status", "https://other.example/", "http://priralor.example/"}) {
            assertNull(url, client.shouldInterceptRequest(webView, request(url, true)));
        }
    }

    @Test
    public void aFailedMainFrameOrServerErrorSwitchesToTheBundledPage() {
        WebView webView = webView(launch().get());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Online, nothing is intercepted at first.
        assertNull(client.shouldInterceptRequest(webView, request("https://priralor.example/dashboard", true)));

        // A 404 on the page and a network error on a stylesheet both leave the live site in place.
        client.onReceivedHttpError(webView, request("https://priralor.example/dashboard", true),
                new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        client.onReceivedError(webView, request("https://priralor.example/app.css", false), null);
        idle();
        assertNull(client.shouldInterceptRequest(webView, request("https://priralor.example/dashboard", true)));

        // A 502 on the main frame switches to the bundled copy: the same URL is loaded again and
        // is now intercepted.
        client.onReceivedHttpError(webView, request("https://priralor.example/dashboard", true),
                new WebResourceResponse("text/html", "UTF-8", 502, "Bad Gateway", null, null));
        idle();
        assertEquals("https://priralor.example/dashboard", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(client.shouldInterceptRequest(webView, request("https://priralor.example/dashboard", true)));
    }

    @Test
    public void appHostLinksStayAndOthersOpenOutside() {
        MainActivity activity = launch().get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Returning false keeps https links on the app host in the WebView. The same host over
        // http is handed outside through a VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://priralor.example/dashboard", true)));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://priralor.example/dashboard", true)));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://priralor.example/dashboard", opened.getDataString());

        // With activity checking on, a link that no installed app can handle is still consumed,
        // and the user is told so with a toast.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, request("market://details?id=x", true)));
        assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smallBridgeCalls() {
        MainActivity activity = launch().get();
        MainActivity.NativeReminderBridge bridge = bridge(activity);
        // The bridge reports version code 1 and native mode, with test ads off.
        assertEquals(1, bridge.getAppVersionCode());
        assertTrue(bridge.isNativeApp());
        assertFalse(bridge.isAdMobTestAdsEnabled());

        // A dark theme with a six-digit colour sets that bar colour and switches to light icons.
        bridge.setSystemTheme("dark", "#102030");
        idle();
        assertEquals(Color.parseColor("#102030"), activity.getWindow().getStatusBarColor());
        assertFalse(WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
                .isAppearanceLightStatusBars());
        // A four-digit colour and an unknown theme name both leave the bar colour as it was.
        bridge.setSystemTheme("dark", "#1020");
        bridge.setSystemTheme("sepia", "#ffffff");
        idle();
        assertEquals(Color.parseColor("#102030"), activity.getWindow().getStatusBarColor());
    }
}
