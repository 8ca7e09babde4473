/*
 * Hosts the PriraLor web app in one WebView and links it to native Android features through the
 * PriraLorNativeReminders JavaScript bridge. Calls from the page arrive on the bridge object and
 * are moved to the main thread when they touch views or dialogs; results go back to the page by
 * evaluating optional window callbacks. Network state drives three linked paths: the WebView cache
 * mode with a bundled offline copy of the site, a server check of the account's ad entitlement
 * that gates consent, banner and rewarded ads, and retried delivery of health data. Health Connect
 * permission prompts, foreground and background health sync, reminders, focus-mode app pinning and
 * password or Google sign-in each keep their own flags on the activity, and the lifecycle
 * callbacks start, pause and stop them.
 */
package com.priralor.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.health.connect.client.HealthConnectClient;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
    /**
     * The only host that stays inside the WebView. It is also the only host the offline
     * interceptor answers for, and the origin whose cookies the native HTTP calls reuse.
     * APP_ORIGIN and APP_URL are built from it, so changing it moves navigation, the API calls and
     * cookie lookup together.
     */
    private static final String APP_HOST = "priralor.example";
    private static final String APP_ORIGIN = "https://" + APP_HOST;
    private static final String APP_URL = APP_ORIGIN + "/";
    /**
     * Request code shared by requestNotificationPermission and showTestNotification.
     * onRequestPermissionsResult ignores every other code and uses showTestAfterPermission to tell
     * the two callers apart.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 4101;
    /**
     * One foreground Health Connect read per minute while the activity is resumed. The same delay
     * is used for the first run after startAutomaticHealthSync or
     * requestBackgroundHealthPermission posts the loop.
     */
    private static final long FOREGROUND_HEALTH_SYNC_INTERVAL_MS = 60_000L;
    /**
     * Key in this activity's private preferences. Once it is true the premium notice is never
     * shown again, even if later banners load.
     */
    private static final String AD_FREE_PREMIUM_NOTICE_SHOWN = "ad_free_premium_notice_shown";

    private WebView webView;
    private FrameLayout adContainer;
    private AdView bannerAdView;
    /**
     * True only between a banner's onAdLoaded and either a failed load or destroyBannerAd.
     * updateBannerNetworkState shows the container only when this is set and otherwise asks for a
     * new load.
     */
    private boolean bannerAdLoaded;
    /**
     * Set just before loadAd and cleared by either listener callback, so requestBannerAd never
     * sends a second request while one is still open.
     */
    private boolean bannerAdLoading;
    /**
     * Suppression asked for by the page through setAdSuppressed. adsSuppressed combines it with
     * rewardedAdShowing, so the banner also hides while a full-screen ad is up.
     */
    private boolean nativeAdsSuppressed;
    /**
     * The entitlement fields are only written together on the main thread at the end of
     * refreshAdEntitlement, or cleared when there is no validated internet. Every ad path requires
     * verified, remoteAdsEnabled and not Pro before it loads or shows anything.
     */
    private boolean adEntitlementVerified;
    private boolean adEntitlementPro;
    private boolean remoteAdsEnabled;
    private boolean remoteRewardedAdsEnabled;
    /**
     * While true, refreshAdEntitlement will not start a second check, and every banner, consent
     * and rewarded path returns early. This keeps ads from showing with entitlement values that
     * are being replaced.
     */
    private boolean adEntitlementCheckInProgress;
    /**
     * volatile because interceptOfflineAsset reads it from WebView and service-worker request
     * callbacks, which run off the main thread, while updateWebViewCacheMode and
     * loadBundledOfflinePage write it on the main thread.
     */
    private volatile boolean offlineFallbackMode;
    /**
     * Set only by the bridge's showTestNotification before it asks for the notification grant.
     * onRequestPermissionsResult then shows the test notification and skips the exact-alarm
     * prompt, and clears the flag on both grant and denial.
     */
    private boolean showTestAfterPermission;
    private ConnectivityManager connectivityManager;
    private WebSettings webSettings;
    private ConnectivityManager.NetworkCallback networkCallback;
    private ConsentInformation adConsentInformation;
    /**
     * Latches after the first consent update request, so consent information is requested at most
     * once per activity instance. Later calls rely on the stored adConsentInformation instead.
     */
    private boolean adConsentUpdateStarted;
    /**
     * Latches when MobileAds.initialize is first called. Later calls to initializeAdsIfAllowed go
     * straight to the load methods instead of initializing again.
     */
    private boolean adSdkInitializationStarted;
    /**
     * Challenge and user ID of a rewarded-ad request that is waiting for consent, SDK start-up or
     * the ad load. The two are set and cleared together, and loadPendingRewardedAd needs both to
     * be non-null.
     */
    private String pendingRewardChallengeId;
    private String pendingRewardUserId;
    /**
     * Guards RewardedInterstitialAd.load so only one rewarded load runs at a time. Both load
     * callbacks clear it.
     */
    boolean rewardedAdLoading;
    boolean rewardedAdShowing;
    boolean pendingTestRewardedAd;

    /**
     * A loaded rewarded ad that has not been shown yet. showLoadedRewardedAd takes it and nulls
     * the field before showing, so one ad is shown at most once.
     */
    RewardedInterstitialAd rewardedAd;
    /**
     * Blocks overlapping Health Connect reads. It is set before readToday and cleared first thing
     * in its callback, on both success and error.
     */
    private boolean healthSyncInProgress;
    /**
     * Date the page asked for, in yyyy-MM-dd form. syncForegroundHealthData uses it once and then
     * clears it; while it is null the read uses today's local date.
     */
    private String pendingHealthDate;
    /**
     * Carries the page's choice between turning on automatic sync and running a one-off sync
     * across the Health Connect permission screen, which returns through onHealthPermissionResult
     * without that argument.
     */
    private boolean pendingEnableAutomaticHealthSync = true;
    /**
     * Marks the launcher call that asks only for background reads. onHealthPermissionResult uses
     * it to tell that reply apart from the reply to the first data-type request.
     */
    private boolean backgroundHealthPermissionRequest;
    /**
     * Tracks the registration so onStart does not register the receiver twice and onStop only
     * unregisters it when it is registered.
     */
    private boolean healthUpdatesReceiverRegistered;
    /**
     * The three launchers form the health permission chain. healthPermissionLauncher handles
     * Health Connect data and background access, and the two runtime-permission launchers handle
     * notifications and then physical activity before the monitoring service starts.
     */
    private ActivityResultLauncher<Set<String>> healthPermissionLauncher;
    private ActivityResultLauncher<String> healthNotificationPermissionLauncher;
    private ActivityResultLauncher<String> activityRecognitionPermissionLauncher;
    /**
     * Runs the focus-lock expiry on the main thread, where lock-task calls and the dialog state
     * live.
     */
    private final Handler focusLockHandler = new Handler(Looper.getMainLooper());
    private AlertDialog focusLockConfirmationDialog;
    private Runnable focusLockExpiry;
    /**
     * Focus-lock end time on the elapsedRealtime clock. This clock keeps counting during sleep and
     * does not move when the wall clock changes, so the time left stays correct even if the
     * confirmation dialog stays open a while.
     */
    private long focusLockExpiresAtElapsed;
    /**
     * Gets health broadcasts from the app's sync components while the activity is started. A
     * status update only republishes the stored sync status, and a data update forwards the JSON
     * in health_data to the page.
     */
    private final BroadcastReceiver healthUpdatesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The status broadcast carries no payload, so the receiver rebuilds the status from
            // the database through publishHealthSyncStatus.
            if ("com.priralor.app.HEALTH_SYNC_STATUS_UPDATED".equals(intent.getAction())) {
                publishHealthSyncStatus();
                return;
            }
            // Nothing is sent without a payload or a live WebView. A payload that is not valid
            // JSON is logged and dropped, not sent to the page.
            String healthData = intent.getStringExtra("health_data");
            if (healthData == null || webView == null) {
                return;
            }
            try {
                updateNativeHealthData(new JSONObject(healthData));
            } catch (JSONException error) {
                Log.e("PriraLorHealth", "Could not read the automatic health update.", error);
            }
        }
    };

    /**
     * Main-looper handler that drives the once-a-minute foreground sync. onPause removes the
     * pending run, and onResume starts it again through startAutomaticHealthSync.
     */
    private final Handler healthSyncHandler = new Handler(Looper.getMainLooper());
    /**
     * Repeating task that only reposts itself while automatic sync is enabled. After the store is
     * turned off, the loop ends at its next run without any explicit cancel.
     */
    private final Runnable foregroundHealthSync = new Runnable() {
        @Override
        public void run() {
            if (!HealthConnectSyncStore.isEnabled(MainActivity.this)) {
                return;
            }
            syncForegroundHealthData(false);
            healthSyncHandler.postDelayed(this, FOREGROUND_HEALTH_SYNC_INTERVAL_MS);
        }
    };

    /**
     * Builds the WebView-based screen. The settings allow scripts and web storage but block file
     * and content access, insecure mixed content and script-opened windows. Only app-host https
     * pages are kept inside the WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All result launchers are registered at the start of onCreate, because the Activity
        // Result API only accepts registration before the activity is started.
        healthPermissionLauncher = registerForActivityResult(
                HealthConnectBridge.permissionContract(),
                this::onHealthPermissionResult
        );
        // The chain goes on to the physical-activity prompt whether or not notifications were
        // allowed. A denial only adds a status message, because monitoring can still run without
        // it.
        healthNotificationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                notificationsEnabled -> {
                    if (notificationsEnabled) {
                        requestActivityRecognitionPermission();
                        return;
                    }
                    updateNativeHealthStatus("Notifications are off. Continue to allow Physical activity for automatic health sync.");
                    requestActivityRecognitionPermission();
                }
        );
        // Final link of the permission chain. The monitoring service starts only when physical
        // activity is granted; otherwise periodic sync stays the fallback and the page is told so.
        activityRecognitionPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                physicalActivityEnabled -> {
                    if (physicalActivityEnabled) startHealthMonitoringService();
                    else {
                        updateNativeHealthStatus("Always-on monitoring needs Physical activity permission. Periodic Android sync remains available.");
                    }
                }
        );

        // Sets the status bar before the WebView exists. applySystemTheme skips the WebView
        // background when webView is null, so the next lines set that background to the same
        // opaque color by hand.
        applySystemTheme("light", "#f1f3ff");
        webView = new WebView(this);
        webView.setBackgroundColor(0xfff1f3ff);
        webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        // Wide viewport without overview mode lets the page's own viewport meta tag set the layout
        // width instead of zooming out to fit.
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);

        // A height of 0 with weight 1 makes the WebView fill whatever height the wrap-content ad
        // container below it leaves free. When the container is GONE, the WebView takes the full
        // screen.
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(
                webView,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        1
                )
        );
        adContainer = new FrameLayout(this);
        adContainer.setVisibility(View.GONE);
        contentLayout.addView(
                adContainer,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );
        // Runs before the first load so the cache mode, the service-worker interceptor and the
        // offline flag are set before the page makes its first request.
        configureOfflineWebViewCache();
        // The page reaches every NativeReminderBridge method under this name. The health-delivery
        // script in deliverPendingHealthData also calls acknowledgeHealthData through it.
        webView.addJavascriptInterface(
                new NativeReminderBridge(),
                "PriraLorNativeReminders"
        );
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            // Reaching the dashboard usually follows a sign-in, so the entitlement is checked
            // again with the session cookie the page may just have received.
            @Override
            public void onPageFinished(WebView view, String url) {
                Uri pageUri = Uri.parse(url);
                if (APP_HOST.equals(pageUri.getHost())
                        && ("/dashboard".equals(pageUri.getPath())
                        || "/dashboard.html".equals(pageUri.getPath()))) {
                    refreshAdEntitlement();
                }
            }

            // Page requests go through the same offline interceptor as service-worker requests. It
            // returns null, so the network or cache handles the request, unless offline fallback
            // mode is on.
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view,
                    WebResourceRequest request
            ) {
                return interceptOfflineAsset(request.getMethod(), request.getUrl());
            }

            // Only https links to the app host stay in the WebView. Any other link, including
            // plain http to the same host or market: links, goes to an external app through
            // openExternal, and true stops the WebView from loading it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if ("https".equals(uri.getScheme()) && APP_HOST.equals(uri.getHost())) {
                    return false;
                }
                openExternal(uri);
                return true;
            }

            // Only main-frame failures on the app host switch to the bundled page. Failed
            // sub-resources and other hosts are left as they are.
            @Override
            public void onReceivedError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceError error
            ) {
                if (request.isForMainFrame()
                        && APP_HOST.equals(request.getUrl().getHost())) {
                    loadBundledOfflinePage(view, request.getUrl());
                }
            }

            // Only 5xx server errors on the main frame trigger the offline page. 4xx responses and
            // sub-resource errors are shown as the server sent them.
            @Override
            public void onReceivedHttpError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceResponse errorResponse
            ) {
                if (request.isForMainFrame()
                        && errorResponse.getStatusCode() >= 500
                        && APP_HOST.equals(request.getUrl().getHost())) {
                    loadBundledOfflinePage(view, request.getUrl());
                }
            }
        });

        setContentView(contentLayout);
        // The deep link is handled after the first load is queued, so a cold start from the Google
        // sign-in return both loads the site and begins the handoff exchange.
        webView.loadUrl(APP_URL);
        handleGoogleAuthReturn(getIntent());

        // Back steps through the WebView's history first and closes the activity only when there
        // is no page to return to.
        getOnBackPressedDispatcher().addCallback(
                this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        if (webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            finish();
                        }
                    }
                }
        );
    }

    /**
     * Each resume re-reads network state and the ad entitlement, puts back reminders and update
     * work, restarts health sync and resends any health results the page has not yet confirmed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateWebViewCacheMode();
        refreshAdEntitlement();
        updateBannerNetworkState();
        // Rescheduling on every resume picks up an exact-alarm grant the user turned on in system
        // settings after requestExactAlarmAccess sent them there.
        ReminderScheduler.rescheduleAll(this);
        AndroidUpdateWorker.schedule(this);
        startAutomaticHealthSync();
        if (webView != null) {
            // Twenty attempts at 500 ms spacing give the page about 9.5 seconds to define its
            // health-data handler before delivery stops for this resume.
            deliverPendingHealthData(20);
            // Let the loaded page refresh its reminder and focus-usage status.
            webView.postDelayed(() -> {
                if (webView != null) {
                    webView.evaluateJavascript(
                            "window.refreshNativeAIReminderStatus && window.refreshNativeAIReminderStatus()",
                            null
                    );
                    webView.evaluateJavascript(
                            "window.refreshDeviceFocusUsage && window.refreshDeviceFocusUsage()",
                            null
                    );
                }
            }, 300);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The premium notice needs window focus. A banner that loaded while a dialog or other
        // window had focus gets its notice when focus comes back.
        if (hasFocus && bannerAdLoaded) {
            showAdFreePremiumNoticeOnce();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Broadcasts are received only between onStart and onStop. RECEIVER_NOT_EXPORTED keeps the
        // receiver from getting broadcasts sent by other apps.
        if (!healthUpdatesReceiverRegistered) {
            ContextCompat.registerReceiver(
                    this,
                    healthUpdatesReceiver,
                    healthUpdatesIntentFilter(),
                    ContextCompat.RECEIVER_NOT_EXPORTED
            );
            healthUpdatesReceiverRegistered = true;
        }
    }

    private IntentFilter healthUpdatesIntentFilter() {
        // One filter for both actions. The receiver tells them apart by the action string: status
        // updates carry no data, while data updates carry health_data.
        IntentFilter filter = new IntentFilter("com.priralor.app.HEALTH_DATA_UPDATED");
        filter.addAction("com.priralor.app.HEALTH_SYNC_STATUS_UPDATED");
        return filter;
    }

    @Override
    protected void onStop() {
        // Unregisters before super.onStop so no broadcast reaches the receiver once the activity
        // stops being visible.
        if (healthUpdatesReceiverRegistered) {
            unregisterReceiver(healthUpdatesReceiver);
            healthUpdatesReceiverRegistered = false;
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Stops the once-a-minute foreground sync and pauses the banner while the activity is not
        // in the foreground. onResume starts both again.
        healthSyncHandler.removeCallbacks(foregroundHealthSync);
        if (bannerAdView != null) bannerAdView.pause();
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in line with the newest launch, and the auth check runs on
        // every new intent so a deep link reaching a running activity still signs in.
        setIntent(intent);
        handleGoogleAuthReturn(intent);
    }

    @Override
    protected void onDestroy() {
        // The default network callback is unregistered first so no later connectivity event posts
        // work that touches the destroyed WebView.
        if (connectivityManager != null && networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        if (webView != null) {
            // webView is set to null after destroy. Every async callback in this class checks
            // webView for null before using it, so callbacks that finish late do nothing.
            webView.removeJavascriptInterface("PriraLorNativeReminders");
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        destroyBannerAd();
        super.onDestroy();
    }

    /**
     * Sets up offline handling: the first cache mode, a service-worker interceptor that serves
     * bundled assets, and a default-network callback that keeps the cache mode, ad entitlement and
     * banner state in step with connectivity.
     */
    private void configureOfflineWebViewCache() {
        connectivityManager = getSystemService(ConnectivityManager.class);
        updateWebViewCacheMode();
        // Service-worker fetches skip the WebViewClient, so the same interceptor is installed here
        // as well. This lets the bundled files answer them when the device is offline.
        ServiceWorkerController.getInstance().setServiceWorkerClient(
                new ServiceWorkerClient() {
                    @Override
                    public WebResourceResponse shouldInterceptRequest(
                            WebResourceRequest request
                    ) {
                        return interceptOfflineAsset(request.getMethod(), request.getUrl());
                    }
                }
        );
        // Without a ConnectivityManager the cache mode stays as set above and is only updated
        // again on resume.
        if (connectivityManager == null) return;
        // Network callbacks arrive off the main thread, so each one hops to the UI thread before
        // touching WebSettings, views or the ad state.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                runOnUiThread(() -> {
                    updateWebViewCacheMode();
                    refreshAdEntitlement();
                    updateBannerNetworkState();
                });
            }

            @Override
            public void onLost(Network network) {
                runOnUiThread(() -> {
                    updateWebViewCacheMode();
                    updateBannerNetworkState();
                });
            }

            @Override
            public void onCapabilitiesChanged(
                    Network network,
                    NetworkCapabilities networkCapabilities
            ) {
                runOnUiThread(() -> {
                    updateWebViewCacheMode();
                    // Capability changes, such as a network becoming validated, may be the first
                    // moment consent can be requested. The entitlement itself is only refreshed
                    // when a network becomes available.
                    requestAdConsentIfAvailable();
                    updateBannerNetworkState();
                });
            }
        };
        try {
            // If registration throws, networkCallback is cleared so onDestroy does not try to
            // unregister a callback that was never registered.
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } catch (RuntimeException error) {
            Log.e("PriraLorOffline", "Could not observe network changes for WebView caching.", error);
            networkCallback = null;
        }
    }

    /**
     * Serves a file from the bundled offline folder in place of a network request. This only
     * happens in offline fallback mode, for GET requests to https on the app host whose path maps
     * to a known asset. Every other request gets null and goes on normally.
     */
    private WebResourceResponse interceptOfflineAsset(String method, Uri uri) {
        if (!offlineFallbackMode
                || !"GET".equals(method)
                || !"https".equals(uri.getScheme())
                || !APP_HOST.equals(uri.getHost())) {
            return null;
        }
        String assetName = offlineAssetForPath(uri.getPath());
        // Paths with no bundled copy, such as API calls, return null and fail or load from the
        // WebView cache.
        if (assetName == null) return null;
        try {
            InputStream assetStream = getAssets().open("offline/" + assetName);
            // no-store keeps the bundled copy out of the WebView cache, so it does not stand in
            // for the live page once the network returns.
            Map<String, String> headers =
                    Collections.singletonMap("Cache-Control", "no-store");
            return new WebResourceResponse(
                    offlineMimeType(assetName),
                    "UTF-8",
                    200,
                    "OK",
                    headers,
                    assetStream
            );
        } catch (IOException error) {
            Log.e("PriraLorOffline", "Could not load bundled offline asset: " + assetName, error);
            return null;
        }
    }

    /**
     * Picks LOAD_DEFAULT on a validated internet connection and LOAD_CACHE_ELSE_NETWORK otherwise.
     * It also enters offline fallback mode when there is no connection and leaves it with a reload
     * once a connection is back.
     */
    private void updateWebViewCacheMode() {
        if (webSettings == null) return;
        boolean connected = false;
        if (connectivityManager != null) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = activeNetwork == null
                    ? null
                    : connectivityManager.getNetworkCapabilities(activeNetwork);
            connected = capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        // Offline fallback only turns on here. The reset below runs only when connected, so an
        // offline call never clears it.
        if (!connected) offlineFallbackMode = true;
        webSettings.setCacheMode(connected ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Example: offline, then the network returns. The first call set the flag; this call is
        // connected, so it clears the flag and reloads the page from the server in place of the
        // bundled copy.
        if (connected && offlineFallbackMode) {
            offlineFallbackMode = false;
            if (webView != null) {
                webView.post(webView::reload);
            }
        }
    }

    /**
     * VALIDATED means Android confirmed the network really reaches the internet, so a captive
     * portal or dead Wi-Fi counts as offline for ads and entitlement.
     */
    private boolean hasValidatedInternet() {
        if (connectivityManager == null) return false;
        Network activeNetwork = connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = activeNetwork == null
                ? null
                : connectivityManager.getNetworkCapabilities(activeNetwork);
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Starts the consent update only when the entitlement has been checked, ads are enabled, the
     * account is not Pro, no update has started yet and the network is validated.
     */
    private void requestAdConsentIfAvailable() {
        if (adEntitlementCheckInProgress
                || !adEntitlementVerified
                || !remoteAdsEnabled
                || adEntitlementPro
                || adConsentUpdateStarted
                || !hasValidatedInternet()) return;
        adConsentUpdateStarted = true;
        adConsentInformation = UserMessagingPlatform.getConsentInformation(this);
        ConsentRequestParameters parameters = new ConsentRequestParameters.Builder().build();
        // On success the consent form is shown only if it is needed. onAdConsentFormDismissed then
        // decides between starting ads and dropping a waiting rewarded request.
        adConsentInformation.requestConsentInfoUpdate(
                this,
                parameters,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        this,
                        this::onAdConsentFormDismissed
                ),
                error -> {
                    Log.w("PriraLorAds", "Could not refresh ad consent information: " + error.getMessage());
                    // A failed update can still leave stored consent that allows ads, so ads start
                    // from that. Otherwise any waiting rewarded request is told no.
                    if (adConsentInformation != null && adConsentInformation.canRequestAds()) {
                        initializeAdsIfAllowed();
                    } else {
                        clearPendingRewardedAd("Advertising consent could not be verified.");
                    }
                }
        );
    }

    /**
     * Checks on a background thread whether this account is Pro and whether ads and rewarded ads
     * are turned on, then applies the answer on the main thread. Ads stay hidden and paused for
     * the whole check.
     */
    private void refreshAdEntitlement() {
        if (adEntitlementCheckInProgress) return;
        // Without validated internet, every entitlement field is cleared at once and the banner is
        // hidden, so no ad path can run until a later refresh verifies the account.
        if (!hasValidatedInternet()) {
            adEntitlementVerified = false;
            adEntitlementPro = false;
            remoteAdsEnabled = false;
            remoteRewardedAdsEnabled = false;
            if (adContainer != null) adContainer.setVisibility(View.GONE);
            if (bannerAdView != null) bannerAdView.pause();
            return;
        }
        adEntitlementCheckInProgress = true;
        // Clears verified before the thread starts, so a failed or slow check leaves the account
        // unverified rather than keeping the old result.
        adEntitlementVerified = false;
        if (adContainer != null) adContainer.setVisibility(View.GONE);
        if (bannerAdView != null) bannerAdView.pause();
        new Thread(() -> {
            boolean verified = false;
            boolean entitled = false;
            boolean enabled = false;
            boolean rewardedEnabled = false;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(APP_ORIGIN + "/api/monetization/status")
                        .openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(5_000);
                connection.setReadTimeout(5_000);
                // Redirects are not followed, so a redirect status is neither 200 nor 401 and
                // leaves the entitlement unverified.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept", "application/json");
                // Sends the WebView's session cookie so the server can tell which account is
                // asking.
                String cookie = CookieManager.getInstance().getCookie(APP_ORIGIN);
                if (cookie != null && !cookie.isEmpty()) {
                    connection.setRequestProperty("Cookie", cookie);
                }
                int statusCode = connection.getResponseCode();
                // 401 means no signed-in account. The public ads config is then read instead,
                // which can only turn banner ads on. The account is counted as free and rewarded
                // ads stay off.
                if (statusCode == 401) {
                    connection.disconnect();
                    connection = (HttpURLConnection) new URL(APP_ORIGIN + "/api/monetization/ads/config")
                            .openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(5_000);
                    connection.setReadTimeout(5_000);
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("Accept", "application/json");
                    statusCode = connection.getResponseCode();
                    if (statusCode != HttpURLConnection.HTTP_OK) {
                        Log.w("PriraLorAds", "Could not load public ad settings for a free account. HTTP " + statusCode);
                    } else {
                    try (InputStream stream = connection.getInputStream();
                            ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[4096];
                        for (int bytesRead; (bytesRead = stream.read(buffer)) != -1;) {
                            output.write(buffer, 0, bytesRead);
                        }
                        JSONObject config = new JSONObject(
                                output.toString(StandardCharsets.UTF_8.name())
                        );
                        // A config that parses but leaves out adsEnabled counts as verified with
                        // ads off.
                        enabled = config.optBoolean("adsEnabled", false);
                        verified = true;
                    }
                    }
                } else if (statusCode == HttpURLConnection.HTTP_OK) {
                    try (InputStream stream = connection.getInputStream();
                            ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[4096];
                        for (int bytesRead; (bytesRead = stream.read(buffer)) != -1;) {
                            output.write(buffer, 0, bytesRead);
                        }
                        JSONObject status = new JSONObject(
                                output.toString(StandardCharsets.UTF_8.name())
                        );
                        String plan = status.optString("plan", "");
                        // Unknown plans leave the entitlement unverified.
                        if ("free".equals(plan) || "pro_monthly".equals(plan) || "pro_yearly".equals(plan)) {
                            // Example: plan pro_yearly with entitlementActive true marks the
                            // account as entitled. plan free with entitlementActive true stays not
                            // entitled, because only the two paid plans count.
                            boolean paidPlan = "pro_monthly".equals(plan)
                                    || "pro_yearly".equals(plan);
                            entitled = status.optBoolean("entitlementActive", false) && paidPlan;
                            enabled = status.optBoolean("adsEnabled", false);
                            rewardedEnabled = status.optBoolean("rewardedAdsEnabled", false);
                            verified = true;
                        }
                    }
                }
            } catch (Exception error) {
                // Any network, HTTP or JSON failure leaves all four results false, which the
                // main-thread block treats as unverified.
                Log.w("PriraLorAds", "Could not verify the account's ad-free entitlement.", error);
            } finally {
                if (connection != null) connection.disconnect();
            }
            // Copied into effectively final locals so the UI-thread lambda can use them.
            boolean finalVerified = verified;
            boolean finalEntitled = entitled;
            boolean finalEnabled = enabled;
            boolean finalRewardedEnabled = rewardedEnabled;
            runOnUiThread(() -> {
                adEntitlementCheckInProgress = false;
                adEntitlementVerified = finalVerified;
                adEntitlementPro = finalEntitled;
                remoteAdsEnabled = finalEnabled;
                remoteRewardedAdsEnabled = finalRewardedEnabled;
                // Unverified or ads off: every ad is removed. Entitled Pro: every ad is removed as
                // well. Otherwise ads start through stored consent and an existing banner is shown
                // again, or a consent update is requested first.
                if (!finalVerified || !finalEnabled) {
                    destroyBannerAd();
                    rewardedAd = null;
                    clearPendingRewardedAd("Rewarded ads are currently disabled.");
                } else if (finalEntitled) {
                    destroyBannerAd();
                    rewardedAd = null;
                    clearPendingRewardedAd("Rewarded ads are available to Free accounts only.");
                } else if (adConsentInformation != null) {
                    initializeAdsIfAllowed();
                    updateBannerNetworkState();
                } else {
                    requestAdConsentIfAvailable();
                }
            });
        }, "priralor-ad-entitlement").start();
    }

    private void onAdConsentFormDismissed(FormError error) {
        // A form error is only logged. Whether ads start depends on canRequestAds alone, so
        // consent given earlier still allows ads.
        if (error != null) {
            Log.w("PriraLorAds", "Could not show the ad consent form: " + error.getMessage());
        }
        if (adConsentInformation != null && adConsentInformation.canRequestAds()) {
            initializeAdsIfAllowed();
        } else {
            clearPendingRewardedAd("Advertising consent is required before requesting an ad.");
        }
    }

    /**
     * Starts the Mobile Ads SDK once and then loads the banner and any waiting rewarded ad. Every
     * call checks the entitlement and consent again, so it can be called freely from consent and
     * entitlement callbacks.
     */
    private void initializeAdsIfAllowed() {
        if (adEntitlementCheckInProgress
                || !adEntitlementVerified
                || !remoteAdsEnabled
                || adEntitlementPro) return;
        if (adConsentInformation == null || !adConsentInformation.canRequestAds()) return;
        // After the first start-up only the loads run. Each load method checks its own conditions
        // and returns if they are not met.
        if (adSdkInitializationStarted) {
            loadBannerAd();
            loadPendingRewardedAd();
            loadPendingTestRewardedAd();
            return;
        }
        adSdkInitializationStarted = true;
        // The loads are wrapped in runOnUiThread so they run on the main thread whatever thread
        // calls the start-up callback.
        MobileAds.initialize(this, initializationStatus -> runOnUiThread(() -> {
            loadBannerAd();
            loadPendingRewardedAd();
            loadPendingTestRewardedAd();
        }));
    }

    /**
     * Creates one adaptive banner for this activity, puts it in the container and asks for an ad.
     * The non-null bannerAdView check keeps a second banner from being made until destroyBannerAd
     * clears it.
     */
    private void loadBannerAd() {
        if (isFinishing() || isDestroyed() || adContainer == null
                || bannerAdView != null
                || !adEntitlementVerified
                || !remoteAdsEnabled
                || adEntitlementPro
                || adEntitlementCheckInProgress
                || adsSuppressed()) return;
        // Width in dp, for example 1080 px at density 2.625 gives round(411.4) = 411 dp. Math.max
        // keeps it at least 1.
        int availableWidthDp = Math.max(
                1,
                Math.round(getResources().getDisplayMetrics().widthPixels
                        / getResources().getDisplayMetrics().density)
        );
        AdView adView = new AdView(this);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        adView.setAdSize(
                AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                        this,
                        availableWidthDp
                )
        );
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                bannerAdLoaded = true;
                bannerAdLoading = false;
                // The state can change while the ad loads, so visibility is checked again against
                // entitlement, suppression and the network instead of simply showing the
                // container.
                if (adContainer != null) adContainer.setVisibility(
                        adEntitlementVerified && remoteAdsEnabled && !adEntitlementPro
                                && !adsSuppressed()
                                && !adEntitlementCheckInProgress
                                && hasValidatedInternet()
                                ? View.VISIBLE
                                : View.GONE
                );
                showAdFreePremiumNoticeOnce();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                bannerAdLoaded = false;
                bannerAdLoading = false;
                Log.w("PriraLorAds", "Banner ad did not load: " + error.getMessage());
                if (adContainer != null) adContainer.setVisibility(View.GONE);
            }
        });
        // Any earlier view is removed from the container before the new banner is added, so only
        // this banner sits there.
        bannerAdView = adView;
        adContainer.removeAllViews();
        adContainer.addView(
                adView,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );
        requestBannerAd();
    }

    /**
     * Shows the premium dialog once, the first time a banner is on screen for a verified free
     * account with window focus. The preference is saved before the dialog shows, so a crash or
     * rotation does not show it twice.
     */
    private void showAdFreePremiumNoticeOnce() {
        if (isFinishing() || isDestroyed() || !hasWindowFocus() || !bannerAdLoaded
                || !adEntitlementVerified || adEntitlementPro
                || !remoteAdsEnabled
                || adsSuppressed()
                || adEntitlementCheckInProgress) return;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences.getBoolean(AD_FREE_PREMIUM_NOTICE_SHOWN, false)) return;
        preferences.edit().putBoolean(AD_FREE_PREMIUM_NOTICE_SHOWN, true).apply();
        new AlertDialog.Builder(this)
                .setTitle("Want PriraLor without ads?")
                .setMessage(
                        "PriraLor Premium will remove ads. Subscription checkout is not "
                                + "available yet, so you cannot subscribe or be charged right now."
                )
                .setPositiveButton("Got it", null)
                .show();
    }

    /**
     * Shows, pauses or resumes the banner to match entitlement, suppression and the network. An
     * unloaded banner is asked to load again once conditions allow, for example when the network
     * comes back.
     */
    final void updateBannerNetworkState() {
        if (bannerAdView == null || adContainer == null) return;
        if (!adEntitlementVerified || !remoteAdsEnabled
                || adEntitlementPro
                || adsSuppressed()
                || adEntitlementCheckInProgress
                || !hasValidatedInternet()) {
            adContainer.setVisibility(View.GONE);
            bannerAdView.pause();
            return;
        }
        // Resumes before the load check so a banner paused by an earlier call starts refreshing
        // again.
        bannerAdView.resume();
        if (bannerAdLoaded) {
            adContainer.setVisibility(View.VISIBLE);
        } else {
            requestBannerAd();
        }
    }

    /**
     * The guard repeats every condition because this is called both from updateBannerNetworkState
     * and right after the banner is created.
     */
    private void requestBannerAd() {
        if (bannerAdView == null || bannerAdLoaded || bannerAdLoading
                || !adEntitlementVerified
                || !remoteAdsEnabled
                || adEntitlementPro
                || adsSuppressed()
                || adEntitlementCheckInProgress
                || !hasValidatedInternet()) return;
        bannerAdLoading = true;
        bannerAdView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Stores the page's request even when no banner exists yet, so a banner created later stays
     * hidden until the page lifts suppression.
     */
    private void setNativeAdsSuppressed(boolean suppressed) {
        nativeAdsSuppressed = suppressed;
        if (bannerAdView == null || adContainer == null) return;
        if (adsSuppressed()) {
            adContainer.setVisibility(View.GONE);
            bannerAdView.pause();
        } else {
            updateBannerNetworkState();
        }
    }

    /**
     * True while the page asks for ads to be hidden or a rewarded ad fills the screen. The banner
     * and new rewarded loads both stop during either.
     */
    final boolean adsSuppressed() {
        return nativeAdsSuppressed || rewardedAdShowing;
    }

    /**
     * Checks that rewarded ads are allowed and both IDs have the expected form. It then stores the
     * request and moves it on through consent, SDK start-up or a load. Example: a challenge of 40
     * to 64 letters, digits, underscores or hyphens and a user ID such as g_abc pass; anything
     * else gets an immediate failure.
     */
    private void showRewardedAdForChallenge(String challengeId, String userId) {
        if (!remoteAdsEnabled || !remoteRewardedAdsEnabled || !adEntitlementVerified
                || adEntitlementPro
                || adEntitlementCheckInProgress
                || adsSuppressed()
                || !hasValidatedInternet()
                || !challengeId.matches("[A-Za-z0-9_-]{40,64}")
                || !userId.matches("g_[A-Za-z0-9_-]{1,200}")) {
            publishRewardedAdResult(false, "Rewarded ads are not available right now.");
            return;
        }
        // Without consent the request waits in the pending fields. The consent path later reaches
        // initializeAdsIfAllowed, which calls loadPendingRewardedAd.
        if (adConsentInformation == null || !adConsentInformation.canRequestAds()) {
            pendingRewardChallengeId = challengeId;
            pendingRewardUserId = userId;
            requestAdConsentIfAvailable();
            return;
        }
        pendingRewardChallengeId = challengeId;
        pendingRewardUserId = userId;
        // initializeAdsIfAllowed loads the waiting ad itself once the SDK is ready, so this path
        // returns without loading.
        if (!adSdkInitializationStarted) {
            initializeAdsIfAllowed();
            return;
        }
        loadPendingRewardedAd();
    }

    /**
     * Loads a rewarded interstitial for the waiting request, as long as no load is running, no
     * loaded ad is unshown, and consent, entitlement and network all allow it. Success shows the
     * ad at once; failure clears the request and tells the page.
     */
    private void loadPendingRewardedAd() {
        if (isFinishing() || isDestroyed() || rewardedAdLoading || rewardedAd != null
                || pendingRewardChallengeId == null || pendingRewardUserId == null
                || !remoteAdsEnabled || !remoteRewardedAdsEnabled || !adEntitlementVerified
                || adEntitlementPro
                || adEntitlementCheckInProgress
                || adsSuppressed()
                || adConsentInformation == null
                || !adConsentInformation.canRequestAds()
                || !hasValidatedInternet()) return;
        rewardedAdLoading = true;
        RewardedInterstitialAd.load(
                this,
                "YOUR_REWARDED_INTERSTITIAL_AD_UNIT_ID",
                new AdRequest.Builder().build(),
                new RewardedInterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedInterstitialAd loadedAd) {
                        rewardedAdLoading = false;
                        // Conditions may have changed during the load. If ads are now off or
                        // hidden, the new ad is dropped and the page gets a failure instead of an
                        // ad appearing.
                        if (isFinishing() || isDestroyed()
                                || adsSuppressed()
                                || !remoteAdsEnabled
                                || !remoteRewardedAdsEnabled) {
                            rewardedAd = null;
                            pendingRewardChallengeId = null;
                            pendingRewardUserId = null;
                            publishRewardedAdResult(
                                    false, "The ad is no longer available."
                            );
                            return;
                        }
                        // The ad is stored before the show call because showLoadedRewardedAd reads
                        // it, and the pending IDs, from the fields.
                        rewardedAd = loadedAd;
                        showLoadedRewardedAd();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        // A failed load drops the request, so the page has to ask again with a new
                        // challenge.
                        rewardedAdLoading = false;
                        pendingRewardChallengeId = null;
                        pendingRewardUserId = null;
                        Log.w("PriraLorAds", "Rewarded ad did not load: " + error.getMessage());
                        publishRewardedAdResult(
                                false,
                                "No rewarded ad is available right now. Please try again later."
                        );
                    }
                }
        );
    }

    private void loadPendingTestRewardedAd() {}

    private void showTestRewardedAdPreview() {
        publishTestRewardedAdResult("Test rewarded ads are unavailable in this build.");
    }

    /**
     * Shows the stored ad once, with the challenge as server-side custom data and the user ID. The
     * result goes to the page when a reward is earned, when the ad is closed without one, or when
     * it cannot be shown.
     */
    private void showLoadedRewardedAd() {
        RewardedInterstitialAd loadedAd = rewardedAd;
        String challengeId = pendingRewardChallengeId;
        String userId = pendingRewardUserId;
        if (loadedAd == null || challengeId == null || userId == null
                || adsSuppressed() || !remoteAdsEnabled || !remoteRewardedAdsEnabled) return;
        // Fields are cleared before showing, so a second request cannot reuse this ad or its
        // challenge.
        rewardedAd = null;
        pendingRewardChallengeId = null;
        pendingRewardUserId = null;
        // A one-element array because the reward and dismissal lambdas can only capture
        // effectively final locals, yet both need the same changing flag.
        boolean[] rewardEarned = {false};
        // Marks the ad as showing before it appears, so adsSuppressed hides and pauses the banner
        // behind it.
        rewardedAdShowing = true;
        updateBannerNetworkState();
        // Server-side verification carries the challenge and user ID, which lets the server tie
        // the reward to that challenge.
        loadedAd.setServerSideVerificationOptions(
                new ServerSideVerificationOptions.Builder()
                        .setCustomData(challengeId)
                        .setUserId(userId)
                        .build()
        );
        loadedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                rewardedAdShowing = false;
                updateBannerNetworkState();
                // Dismissal after a reward sends no second message, because the reward listener
                // already told the page.
                if (!rewardEarned[0]) {
                    publishRewardedAdResult(
                            false, "The ad was closed before a reward was earned."
                    );
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                rewardedAdShowing = false;
                updateBannerNetworkState();
                Log.w("PriraLorAds", "Rewarded ad failed to show: " + error.getMessage());
                publishRewardedAdResult(false, "The rewarded ad could not be shown.");
            }
        });
        // The reward message only says verification is under way. The reward itself is expected to
        // come from server verification, not from this callback.
        loadedAd.show(this, rewardItem -> {
            rewardEarned[0] = true;
            publishRewardedAdResult(
                    true, "Google is verifying your reward. It will appear after verification."
            );
        });
    }

    /**
     * Tells the page's optional rewarded-ad callback the outcome. JSONObject.quote turns the
     * message into an escaped JavaScript string literal, so quotes or line breaks cannot break the
     * script.
     */
    private void publishRewardedAdResult(boolean success, String message) {
        if (webView == null) return;
        String result = success ? "true" : "false";
        String encodedMessage = JSONObject.quote(message);
        webView.post(() -> {
            if (webView != null) webView.evaluateJavascript(
                    "window.onPriraLorRewardedAdResult && window.onPriraLorRewardedAdResult("
                            + result + "," + encodedMessage + ")",
                    null
            );
        });
    }

    /**
     * Same delivery as publishRewardedAdResult, but to the page's separate test callback and with
     * only a message.
     */
    final void publishTestRewardedAdResult(String message) {
        if (webView == null) return;
        String encodedMessage = JSONObject.quote(message);
        webView.post(() -> {
            if (webView != null) {
                webView.evaluateJavascript(
                        "window.onPriraLorRewardedAdTestResult && "
                                + "window.onPriraLorRewardedAdTestResult(" + encodedMessage
                                + ")",
                        null
                );
            }
        });
    }

    /**
     * Ends any waiting rewarded request with the given reason. The page hears about each request
     * at most once, because later calls find the challenge ID already null.
     */
    private void clearPendingRewardedAd(String reason) {
        if (pendingTestRewardedAd) {
            pendingTestRewardedAd = false;
            publishTestRewardedAdResult(reason);
        }
        if (pendingRewardChallengeId == null) return;
        pendingRewardChallengeId = null;
        pendingRewardUserId = null;
        publishRewardedAdResult(false, reason);
    }

    /**
     * Removes and destroys the banner and resets both load flags, so a later loadBannerAd can
     * create a new one.
     */
    private void destroyBannerAd() {
        if (bannerAdView == null) return;
        if (adContainer != null) adContainer.removeView(bannerAdView);
        bannerAdView.destroy();
        bannerAdView = null;
        bannerAdLoaded = false;
        bannerAdLoading = false;
    }

    /**
     * Runs on the UI thread because the bridge calls it from its own thread. The privacy form
     * opens only when the consent SDK says privacy options are required.
     */
    private void showAdPrivacyOptions() {
        runOnUiThread(() -> {
            if (adConsentInformation == null
                    || adConsentInformation.getPrivacyOptionsRequirementStatus()
                    != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
                Toast.makeText(
                        this,
                        "No extra advertising privacy options are required right now.",
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }
            UserMessagingPlatform.showPrivacyOptionsForm(this, this::onAdConsentFormDismissed);
        });
    }

    /**
     * Switches to the bundled copy of a page that failed to load, by turning on offline mode and
     * reloading the same URL so the interceptor answers it.
     */
    private void loadBundledOfflinePage(WebView view, Uri failedUri) {
        String requestedPath = failedUri.getPath();
        if (offlineAssetForPath(requestedPath) == null) return;
        // Stops a loop: if fallback is already on and the failed URL is the page being shown, the
        // bundled copy itself failed, so it is not reloaded again.
        if (offlineFallbackMode && failedUri.toString().equals(view.getUrl())) return;
        offlineFallbackMode = true;
        Log.w("PriraLorOffline", "Loading bundled PriraLor page after network load failed: " + requestedPath);
        // Reload the URL so the offline interceptor serves the bundled page.
        view.post(() -> view.loadUrl(failedUri.toString()));
    }

    /**
     * Maps a request path to a file in the bundled offline folder, or null when there is no
     * bundled copy. The empty path and / both map to index.html.
     */
    private String offlineAssetForPath(String requestedPath) {
        if (requestedPath == null || requestedPath.isEmpty()
                || "/".equals(requestedPath) || "/index.html".equals(requestedPath)) {
            return "index.html";
        }
        if ("/admin".equals(requestedPath)
                || "/admin/".equals(requestedPath)
                || "/admin.html".equals(requestedPath)) {
            return "admin.html";
        }
        if ("/dashboard".equals(requestedPath)
                || "/dashboard/".equals(requestedPath)
                || "/dashboard.html".equals(requestedPath)) return "dashboard.html";
        if ("/dashboard.css".equals(requestedPath)) return "dashboard.css";
        if ("/dashboard.js".equals(requestedPath)) return "dashboard.js";
        if ("/auth.css".equals(requestedPath)) return "auth.css";
        if ("/config.js".equals(requestedPath)) return "config.js";
        if ("/app-redirect.js".equals(requestedPath)) return "app-redirect.js";
        if ("/pwa.js".equals(requestedPath)) return "pwa.js";
        if ("/sw.js".equals(requestedPath)) return "sw.js";
        if ("/service-worker.js".equals(requestedPath)) return "service-worker.js";
        if ("/manifest.webmanifest".equals(requestedPath)) return "manifest.webmanifest";
        if ("/manifest-dark.webmanifest".equals(requestedPath)) return "manifest-dark.webmanifest";
        // Example: /priralor-logo.png, /priralor-logo-dark-192.png and /priralor-logo-512.png
        // match, and substring(1) drops the slash to give the file name. /priralor-logo-256.png
        // does not match and returns null.
        if (requestedPath.matches("/priralor-logo(?:-dark)?(?:-(?:192|512))?\\.png")) {
            return requestedPath.substring(1);
        }
        return null;
    }

    /**
     * Content type by extension for the bundled response. Anything unknown is sent as a generic
     * binary type.
     */
    private String offlineMimeType(String assetName) {
        if (assetName.endsWith(".html")) return "text/html";
        if (assetName.endsWith(".css")) return "text/css";
        if (assetName.endsWith(".js")) return "application/javascript";
        if (assetName.endsWith(".png")) return "image/png";
        if (assetName.endsWith(".webmanifest")) return "application/manifest+json";
        return "application/octet-stream";
    }

    /**
     * Handles only the notification permission request. On denial it tells the user to use
     * settings; on a grant it puts back reminders and either shows a pending test notification or
     * goes on to the exact-alarm prompt.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != NOTIFICATION_PERMISSION_REQUEST) return;
        // Below Android 13 notifications need no runtime grant, so the request counts as granted.
        // An empty result array, as when the request is interrupted, counts as denied.
        boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        if (!granted) {
            Toast.makeText(
                    this,
                    "Allow PriraLor notifications in Android settings to receive reminders.",
                    Toast.LENGTH_LONG
            ).show();
            showTestAfterPermission = false;
            return;
        }
        // Exact alarm access is requested separately from the notification grant.
        if (!showTestAfterPermission) requestExactAlarmAccess();
        // Rescheduling runs after the grant whether or not the exact-alarm step ran, so reminders
        // are set again right away.
        ReminderScheduler.rescheduleAll(this);
        if (showTestAfterPermission) {
            showTestAfterPermission = false;
            ReminderScheduler.showNotification(
                    this,
                    "test",
                    "PriraLor test notification",
                    "12:00"
            );
        }
    }

    /**
     * Below Android 13, or when already granted, this goes straight to the exact-alarm step.
     */
    private void requestNotificationPermission() {
        // Android 13+ needs a runtime grant to show notifications; exact alarm access follows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    NOTIFICATION_PERMISSION_REQUEST
            );
            return;
        }
        requestExactAlarmAccess();
    }

    /**
     * Makes sure reminders are rescheduled. When Android 12 or later does not let the app schedule
     * exact alarms, it first explains and offers the system settings screen.
     */
    private void requestExactAlarmAccess() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            ReminderScheduler.rescheduleAll(this);
            return;
        }
        AlarmManager alarmManager = getSystemService(AlarmManager.class);
        if (alarmManager == null || alarmManager.canScheduleExactAlarms()) {
            ReminderScheduler.rescheduleAll(this);
            return;
        }
        // Not now reschedules at once. Open settings does not reschedule here; onResume
        // reschedules when the user comes back from settings.
        new AlertDialog.Builder(this)
                .setTitle("Allow exact PriraLor reminders")
                .setMessage("Android needs this permission to ring a reminder close to its scheduled time while PriraLor is closed.")
                .setNegativeButton("Not now", (dialog, which) -> ReminderScheduler.rescheduleAll(this))
                .setPositiveButton("Open settings", (dialog, which) -> {
                    try {
                        startActivity(new Intent(
                                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                Uri.parse("package:" + getPackageName())
                        ));
                    } catch (ActivityNotFoundException error) {
                        Toast.makeText(
                                this,
                                "Enable Alarms & reminders for PriraLor in Android settings.",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                })
                .show();
    }

    /**
     * Page-facing form: asking for health data also turns on automatic sync.
     */
    private void requestHealthData(String date) {
        requestHealthData(date, true);
    }

    /**
     * Checks that Health Connect is available and the date is well formed, then reads the current
     * grants. If every required permission is granted it goes on to background access; otherwise
     * only the missing ones are requested.
     */
    private void requestHealthData(String date, boolean enableAutomaticSync) {
        int sdkStatus = HealthConnectBridge.availabilityStatus(this);
        // A Health Connect provider that needs updating gets a market link through openExternal,
        // and the page is told to connect again afterwards.
        if (sdkStatus == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED) {
            openExternal(Uri.parse(
                    "market://details?id=com.google.android.apps.healthdata"
            ));
            updateNativeHealthStatus(
                    "Install or update Health Connect, then connect again from Additional features."
            );
            return;
        }
        if (sdkStatus != HealthConnectClient.SDK_AVAILABLE) {
            updateNativeHealthStatus(
                    "Health Connect needs Android 9 or later and Google Play services on this device."
            );
            return;
        }
        // Only the yyyy-MM-dd digit pattern is checked. A null date or any other format stops here
        // with a message instead of reaching the read.
        if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}")) {
            updateNativeHealthStatus(
                    "PriraLor could not read today's date. Close and reopen the dashboard."
            );
            return;
        }
        // Saved before the permission round trip so onHealthPermissionResult and
        // syncForegroundHealthData can use them after the launcher returns.
        pendingHealthDate = date;
        pendingEnableAutomaticHealthSync = enableAutomaticSync;
        HealthConnectBridge.inspectPermissions(this, (granted, error) -> {
            if (error != null || granted == null) {
                updateNativeHealthStatus(
                        error != null
                                ? error
                                : "Health Connect permissions could not be checked."
                );
                return;
            }
            if (granted.containsAll(HealthConnectBridge.requiredPermissions())) {
                requestBackgroundHealthPermission(granted, enableAutomaticSync);
                return;
            }
            // Clears the flag so the launcher's reply is treated as the data-type step, not the
            // background step.
            backgroundHealthPermissionRequest = false;
            Set<String> missing = new HashSet<>(HealthConnectBridge.permissionsToRequest());
            missing.removeAll(granted);
            healthPermissionLauncher.launch(missing);
        });
    }

    /**
     * Runs on every resume. It stores the current grants, turns sync fully off when no read
     * permission is left, and otherwise restarts the scheduler, an immediate sync, the minute loop
     * and, when allowed, the monitoring service.
     */
    private void startAutomaticHealthSync() {
        HealthConnectBridge.inspectPermissions(this, (grantedPermissions, error) -> {
            if (error != null || grantedPermissions == null) {
                Log.w("PriraLorHealth", "Could not check health permissions for automatic sync: " + error);
                return;
            }
            // Grants are stored before any branch so the page's sync status always shows the
            // latest permissions.
            HealthSyncDatabase.get(this).setPermissionStatus(
                    HealthConnectPermissionStatus.toJson(this, grantedPermissions)
            );
            // Losing every read permission turns off the store, the scheduled work, the minute
            // loop and the foreground service together.
            if (!HealthConnectBridge.hasAnyReadPermission(grantedPermissions)) {
                HealthConnectSyncStore.setEnabled(this, false);
                HealthConnectSyncScheduler.cancel(this);
                healthSyncHandler.removeCallbacks(foregroundHealthSync);
                stopService(new Intent(this, HealthConnectForegroundService.class));
                updateNativeHealthStatus(
                        "Health Connect access is off. Allow at least one health-data permission to resume automatic sync."
                );
                publishHealthSyncStatus();
                return;
            }
            // With permissions but sync turned off by the user, only the loop is stopped. Nothing
            // is re-enabled without a request from the page.
            if (!HealthConnectSyncStore.isEnabled(this)) {
                healthSyncHandler.removeCallbacks(foregroundHealthSync);
                publishHealthSyncStatus();
                return;
            }
            HealthConnectSyncStore.setEnabled(this, true);
            HealthConnectSyncScheduler.scheduleIfAllowed(this);
            HealthConnectSyncScheduler.syncNow(this);
            syncForegroundHealthData(false);
            // Removing before posting keeps one run of the loop queued even though this runs on
            // every resume.
            healthSyncHandler.removeCallbacks(foregroundHealthSync);
            healthSyncHandler.postDelayed(foregroundHealthSync, FOREGROUND_HEALTH_SYNC_INTERVAL_MS);
            boolean hasBackgroundPermission = grantedPermissions.contains(
                    HealthConnectBridge.backgroundReadPermission()
            );
            // The service needs both the background-read grant and a Health Connect version that
            // supports background reads.
            if (hasBackgroundPermission
                    && HealthConnectBridge.backgroundReadFeatureAvailable(this)) {
                ensureHealthMonitoringService();
            } else {
                updateNativeHealthStatus(
                        "Connected — refreshes while PriraLor is open. Allow Health Connect background access for continuous monitoring."
                );
            }
        });
    }

    /**
     * Handles both launcher uses. After the background step it schedules work if allowed and
     * syncs. After the data-type step it reads the full grant set again, because the launcher's
     * result is not used there, and goes on to background access.
     */
    private void onHealthPermissionResult(Set<String> grantedPermissions) {
        if (backgroundHealthPermissionRequest) {
            backgroundHealthPermissionRequest = false;
            if (grantedPermissions.contains(HealthConnectBridge.backgroundReadPermission())) {
                HealthConnectSyncScheduler.scheduleIfAllowed(this);
            } else {
                updateNativeHealthStatus(
                    "Background access was not enabled. PriraLor will still sync when you open the app."
                );
            }
            syncForegroundHealthData(true);
            // Calls startAutomaticHealthSync again so the store, the loop and the service match
            // the grants just returned.
            startAutomaticHealthSync();
            return;
        }

        HealthConnectBridge.inspectPermissions(this, (currentGrants, error) -> {
            if (error != null || currentGrants == null) {
                updateNativeHealthStatus(
                        error != null
                                ? error
                                : "Health Connect permissions could not be checked."
                );
                return;
            }
            if (!HealthConnectBridge.hasAnyReadPermission(currentGrants)) {
                updateNativeHealthStatus(
                        "Health access was not granted. Allow at least one data type in Health Connect."
                );
                publishHealthSyncStatus();
                return;
            }
            // Uses the flag saved in requestHealthData, because the launcher reply does not carry
            // it.
            requestBackgroundHealthPermission(currentGrants, pendingEnableAutomaticHealthSync);
        });
    }

    /**
     * Turns a granted read permission into either a one-off sync or full automatic sync. Automatic
     * sync also asks for background access if it is missing, and starts the monitoring service
     * once it is granted.
     */
    private void requestBackgroundHealthPermission(
            Set<String> grantedPermissions,
            boolean enableAutomaticSync
    ) {
        // Example: syncHealthDataNow passes false, so after the grants are confirmed only one
        // foreground read runs, with messages shown to the user.
        if (!enableAutomaticSync) {
            syncForegroundHealthData(true);
            return;
        }
        // Automatic sync and the minute loop start before the background check, so foreground
        // refresh works even when background access is refused.
        HealthConnectSyncStore.setEnabled(this, true);
        healthSyncHandler.removeCallbacks(foregroundHealthSync);
        healthSyncHandler.postDelayed(foregroundHealthSync, FOREGROUND_HEALTH_SYNC_INTERVAL_MS);
        if (!HealthConnectBridge.backgroundReadFeatureAvailable(this)) {
            updateNativeHealthStatus(
                    "Connected — syncs while PriraLor is open. Background reads are not supported by this Health Connect version."
            );
            syncForegroundHealthData(true);
            return;
        }
        if (grantedPermissions.contains(HealthConnectBridge.backgroundReadPermission())) {
            HealthConnectSyncScheduler.scheduleIfAllowed(this);
            HealthConnectSyncScheduler.syncNow(this);
            ensureHealthMonitoringService();
            syncForegroundHealthData(true);
            return;
        }
        // The flag is set before launch so onHealthPermissionResult reads this reply as the
        // background step.
        backgroundHealthPermissionRequest = true;
        updateNativeHealthStatus(
                "Allow background health access for periodic sync. You can still sync whenever PriraLor is open."
        );
        healthPermissionLauncher.launch(Set.of(HealthConnectBridge.backgroundReadPermission()));
    }

    /**
     * Starts the runtime-permission chain for the monitoring service: notifications on Android 13
     * and later, then physical activity, then the service. Each launcher callback moves to the
     * next step.
     */
    private void ensureHealthMonitoringService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            healthNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            return;
        }
        requestActivityRecognitionPermission();
    }

    /**
     * Below Android 10 physical activity is not a runtime permission, so the service starts right
     * away.
     */
    private void requestActivityRecognitionPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION)
                != PackageManager.PERMISSION_GRANTED) {
            activityRecognitionPermissionLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION);
            return;
        }
        startHealthMonitoringService();
    }

    /**
     * A start failure, such as Android refusing a foreground service, is caught and reported.
     * Periodic sync is not affected.
     */
    private void startHealthMonitoringService() {
        try {
            HealthConnectForegroundService.start(this);
            updateNativeHealthStatus(
                    "Always-on monitoring started. The persistent notification shows steps and sync status."
            );
        } catch (RuntimeException error) {
            Log.e("PriraLorHealth", "Android could not start continuous health monitoring.", error);
            updateNativeHealthStatus(
                    "Android could not keep continuous monitoring active. Periodic background sync remains available."
            );
        }
    }

    /**
     * Reads one day from Health Connect, merges today with the step counter, queues it for upload
     * and delivery, and records each stage in the sync database. Calls made while a read is
     * running return at once.
     */
    private void syncForegroundHealthData(boolean showInterfaceMessages) {
        if (healthSyncInProgress) return;
        // The requested date is used for this read only. Later loop runs fall back to today's
        // date.
        String date = pendingHealthDate == null
                ? LocalDate.now().toString()
                : pendingHealthDate;
        pendingHealthDate = null;
        HealthSyncDatabase database = HealthSyncDatabase.get(this);
        // The attempt time is written here as the second argument. healthSyncStatus uses it for
        // the next-sync estimate.
        database.updateSyncStatus("syncing", System.currentTimeMillis(), null, null);
        healthSyncInProgress = true;
        HealthConnectBridge.readToday(this, date, (result, error) -> {
            // Cleared before any other work in the callback so a later error still allows the next
            // read.
            healthSyncInProgress = false;
            if (error != null) {
                database.updateSyncStatus("failed", null, null, error);
                if (showInterfaceMessages) updateNativeHealthStatus(error);
                publishHealthSyncStatus();
                return;
            }
            // Only today's result is merged with the step counter. It is stored as pending for the
            // page and queued for upload. deliverPendingHealthData then sends every pending entry,
            // not only this one.
            result = HealthConnectSyncStore.enqueue(
                    this,
                    date.equals(LocalDate.now().toString())
                            ? HealthStepCounter.mergeWithHealthConnect(this, result)
                            : result
            );
            database.queueUpload(result);
            database.updateSyncStatus(
                    "local_sync_complete",
                    null,
                    System.currentTimeMillis(),
                    null
            );
            HealthConnectUploadWorker.enqueue(this);
            deliverPendingHealthData(20);
            publishHealthSyncStatus();
        });
    }

    /**
     * Sends every unconfirmed health result to the page's handler and retries every 500 ms until
     * the handler exists. Example: starting at 20 gives at most 20 tries over about 9.5 seconds.
     * Results stay pending until the page calls acknowledgeHealthData.
     */
    private void deliverPendingHealthData(int attemptsRemaining) {
        if (webView == null || attemptsRemaining <= 0) return;
        // The pending list is put straight into the script as a JSON array literal, and each
        // entry's date and syncedAt are sent back through the bridge as the acknowledgement.
        String pendingResults = HealthConnectSyncStore.pendingResults(this).toString();
        String script =
                "(function(){if(typeof window.__priraLorUpdateHealthData!=='function')return false;"
                        + "var results=" + pendingResults + ";"
                        + "results.forEach(function(result){window.__priraLorUpdateHealthData(result);"
                        + "window.PriraLorNativeReminders.acknowledgeHealthData("
                        + "result.date,String(result.syncedAt));});"
                        + "return true;})()";
        webView.evaluateJavascript(script, response -> {
            // The script returns true only when the handler existed, so a false or empty response
            // schedules the next try, up to the attempt count.
            if ("true".equals(response) || webView == null || attemptsRemaining <= 1) return;
            webView.postDelayed(
                    () -> deliverPendingHealthData(attemptsRemaining - 1),
                    500
            );
        });
    }

    /**
     * The JSON object is put into the script as a literal, so the page gets an object and not a
     * string. Delivery is posted so it can be called from the receiver or background callbacks.
     */
    private void updateNativeHealthData(JSONObject payload) {
        if (webView == null || payload == null) return;
        String script = "window.__priraLorUpdateHealthData && window.__priraLorUpdateHealthData("
                + payload
                + ")";
        webView.post(() -> {
            if (webView != null) webView.evaluateJavascript(script, null);
        });
    }

    /**
     * Shows a status line in the page's optional health-status handler. The message is quoted as a
     * JavaScript string literal.
     */
    private void updateNativeHealthStatus(String message) {
        if (webView == null) return;
        String encodedMessage = JSONObject.quote(message);
        String script = "window.__priraLorUpdateNativeHealthStatus && "
                + "window.__priraLorUpdateNativeHealthStatus("
                + encodedMessage
                + ")";
        webView.post(() -> {
            if (webView != null) webView.evaluateJavascript(script, null);
        });
    }

    /**
     * Sends an error as a health-data payload of the form {"error": message}. If it cannot be
     * built, a fixed status message is sent instead.
     */
    private void updateNativeHealthError(String message) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("error", message);
        } catch (JSONException error) {
            Log.e("PriraLorHealth", "Could not encode the Health Connect error.", error);
            updateNativeHealthStatus(
                    "Health Connect could not read today's health data. Please try again."
            );
            return;
        }
        updateNativeHealthData(payload);
    }

    /**
     * Builds the status object the page shows: the database's sync status plus availability,
     * permissions, pending uploads, the newest data time and an estimated next sync. A failure
     * while adding fields is logged and whatever was built so far is returned.
     */
    private JSONObject healthSyncStatus() {
        HealthSyncDatabase database = HealthSyncDatabase.get(this);
        JSONObject status = database.syncStatus();
        long lastAttemptedAt = status.optLong("lastAttemptedAt", 0L);
        JSONObject latest = database.latestHealthData();
        try {
            status.put("automaticSyncEnabled", HealthConnectSyncStore.isEnabled(this));
            status.put(
                    "availability",
                    HealthConnectBridge.availabilityStatus(this)
            );
            status.put(
                    "backgroundAvailable",
                    HealthConnectBridge.backgroundReadFeatureAvailable(this)
            );
            status.put("permissions", database.permissionStatus());
            status.put("pendingUploads", database.pendingUploadCount());
            // Estimated as the last attempt plus 15 minutes while sync is on. Example:
            // lastAttemptedAt 1,000,000 gives 1,900,000. It is null when sync is off or nothing
            // has run yet.
            status.put(
                    "nextSyncEstimateAt",
                    HealthConnectSyncStore.isEnabled(this)
                            ? (lastAttemptedAt > 0L
                                    ? lastAttemptedAt
                                            + TimeUnit.MINUTES.toMillis(15)
                                    : JSONObject.NULL)
                            : JSONObject.NULL
            );
            status.put("latestHealthDataAt", latest == null ? JSONObject.NULL : latest.opt("syncedAt"));
        } catch (Exception error) {
            Log.e("PriraLorHealth", "Could not assemble health sync status.", error);
        }
        return status;
    }

    /**
     * The status object is put into the script as a JSON literal and passed to the page's optional
     * sync-status handler.
     */
    private void publishHealthSyncStatus() {
        if (webView == null) return;
        String script = "window.__priraLorUpdateHealthSyncStatus && "
                + "window.__priraLorUpdateHealthSyncStatus("
                + healthSyncStatus()
                + ")";
        webView.post(() -> {
            if (webView != null) webView.evaluateJavascript(script, null);
        });
    }

    /**
     * Turning sync off stops the store, the scheduled work, the minute loop and the service, and
     * keeps the saved data. Turning it on goes through the full permission path for today.
     */
    private void setAutomaticHealthSync(boolean enabled) {
        if (!enabled) {
            HealthConnectSyncStore.setEnabled(this, false);
            HealthConnectSyncScheduler.cancel(this);
            healthSyncHandler.removeCallbacks(foregroundHealthSync);
            stopService(new Intent(this, HealthConnectForegroundService.class));
            updateNativeHealthStatus("Automatic Health Connect sync is off. Your saved health data remains on this phone.");
            publishHealthSyncStatus();
            return;
        }
        requestHealthData(LocalDate.now().toString(), true);
    }

    /**
     * Stores the current grants in the database and republishes status, without asking for
     * anything.
     */
    private void checkHealthPermissions() {
        HealthConnectBridge.inspectPermissions(this, (granted, error) -> {
            if (error != null || granted == null) {
                updateNativeHealthStatus(
                        error != null
                                ? error
                                : "Health Connect permissions could not be checked."
                );
                return;
            }
            HealthSyncDatabase.get(this).setPermissionStatus(
                    HealthConnectPermissionStatus.toJson(this, granted)
            );
            publishHealthSyncStatus();
        });
    }

    /**
     * Usage Access is an app-op, not a runtime permission, so it is read through AppOpsManager for
     * this app's uid and package.
     */
    private boolean hasDeviceUsageAccess() {
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        return appOps != null && appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                getPackageName()
        ) == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Adds up today's visible time of other apps from usage events since local midnight and rounds
     * it to minutes. Time in PriraLor itself is left out, and read failures are reported in an
     * error field instead of thrown.
     */
    private JSONObject deviceFocusUsage() {
        JSONObject response = new JSONObject();
        try {
            boolean permitted = hasDeviceUsageAccess();
            response.put("date", LocalDate.now().toString());
            response.put("permission", permitted);
            response.put(
                    "restrictedSettingsMayBeRequired",
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            );
            if (permitted) {
                UsageStatsManager usage = getSystemService(UsageStatsManager.class);
                if (usage == null) {
                    throw new IllegalStateException("Android device-usage data is unavailable.");
                }
                // Midnight in the device's time zone, so the total resets at the local day
                // boundary.
                long dayStart = LocalDate.now()
                        .atStartOfDay(ZoneId.systemDefault())
                        .toInstant()
                        .toEpochMilli();
                long now = System.currentTimeMillis();
                long visibleMillis = 0L;
                String currentPackage = null;
                long currentStart = 0L;
                boolean deviceInteractive = true;
                UsageEvents events = usage.queryEvents(dayStart, now);
                if (events != null) {
                    UsageEvents.Event event = new UsageEvents.Event();
                    while (events.hasNextEvent()) {
                        events.getNextEvent(event);
                        int type = event.getEventType();
                        long time = event.getTimeStamp();
                        // Screen off ends the open interval at that moment. On Android 9 and later
                        // the next resume is not counted until the screen is interactive again.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                && type == UsageEvents.Event.SCREEN_NON_INTERACTIVE) {
                            if (currentPackage != null
                                    && !getPackageName().equals(currentPackage)
                                    && time > currentStart) {
                                visibleMillis += time - currentStart;
                            }
                            currentPackage = null;
                            currentStart = 0L;
                            deviceInteractive = false;
                            continue;
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                && type == UsageEvents.Event.SCREEN_INTERACTIVE) {
                            deviceInteractive = true;
                            continue;
                        }
                        String activityPackage = event.getPackageName();
                        // A resume closes any interval still open, since the previous app's pause
                        // may come after the new resume. It then starts a new interval only while
                        // the screen is interactive.
                        if (type == UsageEvents.Event.ACTIVITY_RESUMED) {
                            if (currentPackage != null
                                    && !getPackageName().equals(currentPackage)
                                    && time > currentStart) {
                                visibleMillis += time - currentStart;
                            }
                            currentPackage = deviceInteractive ? activityPackage : null;
                            currentStart = deviceInteractive ? time : 0L;
                        } else if (type == UsageEvents.Event.ACTIVITY_PAUSED
                                && activityPackage != null
                                && activityPackage.equals(currentPackage)) {
                            // A pause closes the interval only for the package that is open now,
                            // so stray pauses from other apps do not shorten it. Example: an app
                            // resumed at 09:00 and paused at 09:12 adds 720,000 ms.
                            if (!getPackageName().equals(currentPackage) && time > currentStart) {
                                visibleMillis += time - currentStart;
                            }
                            currentPackage = null;
                            currentStart = 0L;
                        }
                    }
                }
                // Count an app that is still in the foreground up to now.
                if (currentPackage != null
                        && !getPackageName().equals(currentPackage)
                        && now > currentStart) {
                    visibleMillis += now - currentStart;
                }
                // Rounded to the nearest minute. Example: 89,999 ms gives 1 and 90,000 ms gives 2.
                response.put("minutes", Math.round(visibleMillis / 60_000.0));
            }
        } catch (Exception error) {
            Log.e("PriraLorFocus", "Could not read device usage summary.", error);
            // Uses the exception message when there is one, so the page can show why the read
            // failed.
            try {
                response.put(
                        "error",
                        error.getMessage() == null
                                ? "Android device-usage data could not be read."
                                : error.getMessage()
                );
            } catch (JSONException reportError) {
                Log.e("PriraLorFocus", "Could not report the device usage error.", reportError);
            }
        }
        return response;
    }

    /**
     * Hands the URI to any app that can view it. When none can, the user sees a short toast and
     * nothing is opened.
     */
    private void openExternal(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException error) {
            Toast.makeText(
                    this,
                    "No app can open this link.",
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Applies a page-chosen status-bar color and icon contrast. Only light or dark with a #rrggbb
     * color are accepted; anything else is ignored without an error.
     */
    private void applySystemTheme(String mode, String color) {
        if (!"light".equals(mode) && !"dark".equals(mode)) return;
        if (color == null || !color.matches("#[0-9a-fA-F]{6}")) return;
        int statusBarColor = Color.parseColor(color);
        boolean dark = "dark".equals(mode);

        // Dark mode asks for light icons and light mode for dark icons, so the icons stay readable
        // on the chosen color.
        getWindow().setStatusBarColor(statusBarColor);
        WindowCompat.getInsetsController(
                getWindow(),
                getWindow().getDecorView()
        ).setAppearanceLightStatusBars(!dark);
        if (webView != null) webView.setBackgroundColor(statusBarColor);
    }

    /**
     * Checks and rebuilds a password sign-in request from the page, then runs the HTTP call on its
     * own thread. Bridge calls come in on the WebView's bridge thread, so no network work is done
     * there.
     */
    private void authenticateWithPassword(String requestJson) {
        if (requestJson == null || requestJson.length() > 4_096) {
            dispatchPasswordAuthResult(
                    "{\"error\":\"Invalid sign-in request.\"}"
            );
            return;
        }
        String mode;
        JSONObject credentials;
        try {
            JSONObject request = new JSONObject(requestJson);
            mode = request.optString("mode", "");
            if (!"login".equals(mode) && !"register".equals(mode)) {
                dispatchPasswordAuthResult(
                        "{\"error\":\"Invalid sign-in request.\"}"
                );
                return;
            }
            // Only email, password and, for registration, name are sent on. Any other field in the
            // page's JSON is dropped.
            credentials = new JSONObject()
                    .put("email", request.optString("email", ""))
                    .put("password", request.optString("password", ""));
            if ("register".equals(mode)) {
                credentials.put("name", request.optString("name", ""));
            }
        } catch (JSONException error) {
            dispatchPasswordAuthResult("{\"error\":\"Invalid sign-in request.\"}");
            return;
        }
        // Run the network request off the JavaBridge thread.
        new Thread(() -> performPasswordAuthRequest(mode, credentials),
                "priralor-password-login").start();
    }

    /**
     * Posts the credentials to the login or register endpoint with the current session cookie. It
     * accepts only a 2xx reply with a session cookie and a complete password-provider user, and
     * the page gets the result only after the cookie is saved in the WebView.
     */
    private void performPasswordAuthRequest(String mode, JSONObject credentials) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                    APP_ORIGIN + "/api/auth/password/"
                            + ("register".equals(mode) ? "register" : "login")
            ).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setDoOutput(true);
            // The Origin header names the app's own origin, as a same-site browser request would.
            connection.setRequestProperty("Origin", APP_ORIGIN);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            String currentCookie = CookieManager.getInstance().getCookie(APP_ORIGIN + "/");
            if (currentCookie != null && !currentCookie.isEmpty()) {
                connection.setRequestProperty("Cookie", currentCookie);
            }
            try (OutputStream output = connection.getOutputStream()) {
                output.write(credentials.toString()
                        .getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Error replies are read from the error stream so the server's error message can reach
            // the page.
            InputStream payload = status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            if (payload == null) {
                throw new IllegalStateException("PriraLor returned no sign-in response.");
            }
            String responseText;
            try (InputStream input = payload;
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1;) {
                    bytes.write(buffer, 0, read);
                }
                responseText = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
            JSONObject result = new JSONObject(responseText);
            // Any non-2xx status becomes an error object with the server's message or a default
            // one. A body that is not JSON throws and ends up in the catch below.
            if (status < 200 || status >= 300) {
                dispatchPasswordAuthResult(
                        new JSONObject()
                                .put("error", result.optString(
                                        "error",
                                        "Email/password sign-in failed."
                                ))
                                .toString()
                );
                return;
            }
            String cookie = connection.getHeaderField("Set-Cookie");
            JSONObject user = result.optJSONObject("user");
            // Success also needs a non-empty uid, name and email with provider password. Anything
            // missing is treated as a failed sign-in.
            if (cookie == null || user == null || !"password".equals(user.optString("provider"))
                    || user.optString("uid").isEmpty()
                    || user.optString("name").isEmpty()
                    || user.optString("email").isEmpty()) {
                throw new IllegalStateException(
                        "PriraLor did not return a valid email/password account."
                );
            }
            CookieManager manager = CookieManager.getInstance();
            manager.setAcceptCookie(true);
            // The result is sent only after the cookie is stored and flushed, so the page's next
            // request already carries the new session.
            manager.setCookie(APP_ORIGIN + "/", cookie, cookieStored -> {
                if (!Boolean.TRUE.equals(cookieStored)) {
                    dispatchPasswordAuthResult(
                            "{\"error\":\"PriraLor could not save your sign-in session. Please try again.\"}"
                    );
                    return;
                }
                manager.flush();
                dispatchPasswordAuthResult(result.toString());
            });
        } catch (Exception error) {
            Log.e("PriraLorAuth", "Email/password sign-in could not be completed.", error);
            dispatchPasswordAuthResult(
                    "{\"error\":"
                            + JSONObject.quote(error.getMessage() == null
                                    ? "Email/password sign-in could not be completed. Check your connection and try again."
                                    : error.getMessage())
                            + "}"
            );
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Quotes the whole JSON text as a JavaScript string literal, so the page gets a string that it
     * has to parse itself.
     */
    private void dispatchPasswordAuthResult(String resultJson) {
        String encoded = JSONObject.quote(resultJson);
        runOnUiThread(() -> {
            if (webView == null) return;
            webView.evaluateJavascript(
                    "if(typeof window.__priraLorPasswordAuthResult==='function')window."
                            + "__priraLorPasswordAuthResult(" + encoded + ");",
                    null
            );
        });
    }

    private void handleGoogleAuthReturn(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null || !"priralor".equals(data.getScheme())
                || !"google-auth".equals(data.getHost())) return;
        String handoff = data.getQueryParameter("handoff");
        if (handoff == null || !handoff.matches("[A-Za-z0-9_-]{40,64}")) {
            Toast.makeText(
                    this,
                    "Google sign-in did not complete. Please try again.",
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        exchangeGoogleHandoff(handoff);
    }

    /**
     * Trades the handoff for a session on a background thread. On success it stores the cookie in
     * the WebView, writes the user to the page's localStorage and opens the dashboard; every
     * failure becomes a toast.
     */
    private void exchangeGoogleHandoff(String handoff) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(APP_ORIGIN + "/api/auth/mobile/session");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(15_000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Origin", APP_ORIGIN);
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] body = new JSONObject()
                        .put("handoff", handoff)
                        .toString()
                        .getBytes(StandardCharsets.UTF_8);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }

                int status = connection.getResponseCode();
                InputStream stream = status >= 200 && status < 300
                        ? connection.getInputStream()
                        : connection.getErrorStream();
                if (stream == null) {
                    throw new IllegalStateException("Google sign-in returned no response.");
                }
                String responseBody;
                try (InputStream input = stream;
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int read; (read = input.read(buffer)) != -1;) {
                        bytes.write(buffer, 0, read);
                    }
                    responseBody = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                }
                // A non-2xx reply becomes an exception that carries the server's error text, which
                // the catch then shows as a toast.
                if (status < 200 || status >= 300) {
                    JSONObject apiError = new JSONObject(responseBody);
                    throw new IllegalStateException(apiError.optString(
                            "error",
                            "Google sign-in could not be completed."
                    ));
                }

                // A valid reply needs a session cookie and a google-provider user with a uid;
                // anything else fails like an HTTP error.
                String cookie = connection.getHeaderField("Set-Cookie");
                JSONObject mobileSession = new JSONObject(responseBody);
                JSONObject user = mobileSession.optJSONObject("user");
                if (cookie == null || user == null || !"google".equals(user.optString("provider"))
                        || user.optString("uid").isEmpty()) {
                    throw new IllegalStateException(
                            "Google did not return a valid PriraLor account."
                    );
                }
                // The user JSON is quoted into a string literal that the page script parses back,
                // so its contents cannot change the script.
                String userJson = JSONObject.quote(user.toString());
                runOnUiThread(() -> {
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptCookie(true);
                    cookieManager.setCookie(APP_ORIGIN + "/", cookie, cookieStored -> {
                        if (!Boolean.TRUE.equals(cookieStored)) {
                            Toast.makeText(
                                    this,
                                    "PriraLor could not save your Google session. Please try again.",
                                    Toast.LENGTH_LONG
                            ).show();
                            return;
                        }
                        cookieManager.flush();
                        if (webView == null) return;
                        // Saves the user under the page's storage keys and replaces the current
                        // entry with dashboard.html, so Back does not return to the sign-in page.
                        webView.evaluateJavascript(
                                "(function(){var user=JSON.parse(" + userJson + ");"
                                        + "localStorage.setItem('priralor-user',JSON.stringify(user));"
                                        + "localStorage.setItem('priralor-remember-name',user.name);"
                                        + "location.replace('dashboard.html');})()",
                                null
                        );
                        Toast.makeText(
                                this,
                                "Google account connected to PriraLor.",
                                Toast.LENGTH_SHORT
                        ).show();
                    });
                });
            } catch (Exception error) {
                Log.e("PriraLorAuth", "Google sign-in could not be completed.", error);
                runOnUiThread(() -> Toast.makeText(
                        this,
                        error.getMessage() == null
                                ? "Google sign-in could not be completed. Please try again."
                                : error.getMessage(),
                        Toast.LENGTH_LONG
                ).show());
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "priralor-google-login").start();
    }

    /**
     * The methods the page calls as window.PriraLorNativeReminders. They run on the WebView's
     * bridge thread, so those that touch views, dialogs or activity results go through
     * runOnUiThread, while those that only read stored state return at once.
     */
    public final class NativeReminderBridge {
        @JavascriptInterface
        public void openPdfRoomReader() {
            runOnUiThread(() -> startActivity(
                    new Intent(MainActivity.this, PdfRoomReaderActivity.class)
            ));
        }

        /**
         * The query is trimmed and cut to 120 characters before it goes to the reader as an extra.
         */
        @JavascriptInterface
        public void openPdfRoomSearch(String query) {
            String initialQuery = query == null ? "" : query.trim();
            if (initialQuery.length() > 120) initialQuery = initialQuery.substring(0, 120);
            Intent intent = new Intent(MainActivity.this, PdfRoomReaderActivity.class);
            intent.putExtra("pdfroom_query", initialQuery);
            runOnUiThread(() -> startActivity(intent));
        }

        /**
         * Only URLs that PdfRoomReaderActivity.isAllowedBookUrl accepts open the reader. Others
         * are logged and the page gets no reply.
         */
        @JavascriptInterface
        public void openPdfRoomBook(String bookUrl) {
            Uri uri = Uri.parse(bookUrl == null ? "" : bookUrl);
            if (!PdfRoomReaderActivity.isAllowedBookUrl(uri)) {
                Log.w("PriraLorReading", "Blocked a non-PDFRoom book preview URL.");
                return;
            }
            Intent intent = new Intent(MainActivity.this, PdfRoomReaderActivity.class);
            intent.putExtra("pdfroom_book_url", uri.toString());
            runOnUiThread(() -> startActivity(intent));
        }

        /**
         * getLongVersionCode carries the major version in its upper 32 bits, so the int cast keeps
         * only the plain versionCode. 0 means the version could not be read.
         */
        @JavascriptInterface public int getAppVersionCode() {
            try {
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? (int) getPackageManager()
                                .getPackageInfo(getPackageName(), 0)
                                .getLongVersionCode()
                        : getPackageManager()
                                .getPackageInfo(getPackageName(), 0)
                                .versionCode;
            } catch (PackageManager.NameNotFoundException error) {
                Log.e("PriraLorUpdate", "Could not read the installed app version.", error);
                return 0;
            }
        }

        @JavascriptInterface public void setSystemTheme(String mode, String color) {
            runOnUiThread(() -> applySystemTheme(mode, color));
        }
        @JavascriptInterface public void showAdPrivacyOptions() {
            MainActivity.this.showAdPrivacyOptions();
        }

        /**
         * Lets the page ask for a new check, for example after sign-in or sign-out, on the main
         * thread where the entitlement fields are kept.
         */
        @JavascriptInterface
        public void refreshAdEntitlement() {
            runOnUiThread(MainActivity.this::refreshAdEntitlement);
        }

        @JavascriptInterface
        public boolean isAdMobTestAdsEnabled() {
            return false;
        }

        @JavascriptInterface
        public void setAdSuppressed(boolean suppressed) {
            runOnUiThread(() -> setNativeAdsSuppressed(suppressed));
        }

        @JavascriptInterface
        public void showRewardedAdTest() {
            runOnUiThread(MainActivity.this::showTestRewardedAdPreview);
        }

        /**
         * Null IDs become empty strings, which fail the ID checks, so the page gets an unavailable
         * reply instead of an exception.
         */
        @JavascriptInterface
        public void showRewardedAd(String challengeId, String userId) {
            runOnUiThread(() -> showRewardedAdForChallenge(
                    challengeId == null ? "" : challengeId,
                    userId == null ? "" : userId
            ));
        }

        @JavascriptInterface public boolean isNativeApp() { return true; }

        /**
         * Runs on the bridge thread and returns at once whether every reminder was scheduled. Only
         * the failure toast is moved to the UI thread.
         */
        @JavascriptInterface
        public boolean syncReminders(String remindersJson) {
            boolean scheduled = ReminderScheduler.replaceReminders(
                    MainActivity.this,
                    remindersJson
            );
            if (!scheduled) {
                runOnUiThread(() -> Toast.makeText(
                        MainActivity.this,
                        "A reminder could not be scheduled. Check its name and time.",
                        Toast.LENGTH_LONG
                ).show());
            }
            return scheduled;
        }

        /**
         * Returns reminder state as JSON text. Below Android 12 exact alarms count as allowed, and
         * any failure returns an empty string instead of JSON.
         */
        @JavascriptInterface public String getReminderStatus() {
            AlarmManager alarmManager = getSystemService(AlarmManager.class);
            boolean exactAlarms = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    || (alarmManager != null && alarmManager.canScheduleExactAlarms());
            JSONObject status = new JSONObject();
            try {
                status.put(
                        "notificationsEnabled",
                        NotificationManagerCompat.from(MainActivity.this)
                                .areNotificationsEnabled()
                );
                status.put("exactAlarmsAllowed", exactAlarms);
                status.put(
                        "scheduledReminders",
                        ReminderScheduler.storedReminders(MainActivity.this).length()
                );
                status.put(
                        "unreadReminderKeys",
                        new JSONArray(ReminderScheduler.unreadReminderKeys(MainActivity.this))
                );
                return status.toString();
            } catch (Exception error) {
                Log.e("PriraLorReminders", "Could not read native reminder status.", error);
                return "";
            }
        }

        /**
         * Starts the notification then exact-alarm flow from the UI thread, because it can show a
         * permission prompt and a dialog.
         */
        @JavascriptInterface
        public void requestPermissions() {
            runOnUiThread(MainActivity.this::requestNotificationPermission);
        }

        @JavascriptInterface
        public void requestHealthData(String date) {
            runOnUiThread(() -> MainActivity.this.requestHealthData(date));
        }

        /**
         * Reports whether Health Connect can be used, the raw status code and background-read
         * support. Any exception returns {"available":false} without a status.
         */
        @JavascriptInterface
        public String checkHealthConnectAvailability() {
            try {
                int status = HealthConnectBridge.availabilityStatus(MainActivity.this);
                return new JSONObject()
                        .put("available", status == HealthConnectClient.SDK_AVAILABLE)
                        .put("status", status)
                        .put(
                                "backgroundReadAvailable",
                                HealthConnectBridge.backgroundReadFeatureAvailable(
                                        MainActivity.this
                                )
                        )
                        .toString();
            } catch (Exception error) {
                Log.e("PriraLorHealth", "Could not check Health Connect availability.", error);
                return "{\"available\":false}";
            }
        }

        /**
         * Same as requestHealthData for today: checks permissions and turns on automatic sync.
         */
        @JavascriptInterface
        public void requestHealthPermissions() {
            runOnUiThread(() -> MainActivity.this.requestHealthData(
                    LocalDate.now().toString(),
                    true
            ));
        }

        @JavascriptInterface
        public void checkHealthPermissions() {
            runOnUiThread(MainActivity.this::checkHealthPermissions);
        }

        @JavascriptInterface
        public void startAutomaticHealthSync(boolean enabled) {
            runOnUiThread(() -> MainActivity.this.setAutomaticHealthSync(enabled));
        }

        /**
         * Builds the status on the bridge thread and returns it at once, unlike
         * publishHealthSyncStatus, which pushes it to the page.
         */
        @JavascriptInterface
        public String getHealthSyncStatus() {
            return healthSyncStatus().toString();
        }

        @JavascriptInterface
        public String getLatestHealthData() {
            JSONObject latest = HealthSyncDatabase.get(MainActivity.this).latestHealthData();
            return latest == null ? "{}" : latest.toString();
        }

        /**
         * Passes false, so once permissions are confirmed only one read runs; automatic sync and
         * background access are left as they are.
         */
        @JavascriptInterface
        public void syncHealthDataNow() {
            runOnUiThread(() -> MainActivity.this.requestHealthData(
                    LocalDate.now().toString(),
                    false
            ));
        }

        /**
         * Reads usage events on the bridge thread and returns the JSON summary at once.
         */
        @JavascriptInterface
        public String getDeviceFocusUsage() {
            return deviceFocusUsage().toString();
        }

        /**
         * On Android 13 and later without Usage Access, a dialog offers app info first, where
         * restricted settings can be allowed, and then the Usage Access screen. Otherwise the
         * Usage Access screen opens directly.
         */
        @JavascriptInterface
        public void openDeviceFocusSettings() {
            runOnUiThread(() -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && !hasDeviceUsageAccess()) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Allow Focus access")
                            .setMessage(
                                    "Android may block Usage Access for apps installed outside Google Play.\n\nFirst, open PriraLor's app info and tap ⋮ > Allow restricted settings. Return to PriraLor, tap Allow device usage access again, then enable PriraLor under Usage Access."
                            )
                            .setPositiveButton("Open app info", (dialog, which) -> openDeviceFocusAppInfo())
                            .setNeutralButton("Open Usage Access", (dialog, which) -> openDeviceUsageSettings())
                            .setNegativeButton("Cancel", null)
                            .show();
                    return;
                }
                openDeviceUsageSettings();
            });
        }

        private void openDeviceFocusAppInfo() {
            try {
                Intent appInfo = new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null)
                );
                startActivity(appInfo);
            } catch (ActivityNotFoundException error) {
                Log.e("PriraLorFocus", "App info settings could not be opened.", error);
                Toast.makeText(
                        MainActivity.this,
                        "Open Android Settings > Apps > PriraLor > Allow restricted settings.",
                        Toast.LENGTH_LONG
                ).show();
            }
        }

        private void openDeviceUsageSettings() {
            try {
                startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            } catch (ActivityNotFoundException error) {
                Log.e("PriraLorFocus", "Usage Access settings could not be opened.", error);
                Toast.makeText(
                        MainActivity.this,
                        "Open Android Settings > Special app access > Usage access and allow PriraLor.",
                        Toast.LENGTH_LONG
                ).show();
            }
        }

        /**
         * Removes a delivered result from the pending list, matched by its date and syncedAt, so
         * deliverPendingHealthData stops resending it.
         */
        @JavascriptInterface
        public void acknowledgeHealthData(String date, String syncedAt) {
            HealthConnectSyncStore.acknowledge(MainActivity.this, date, syncedAt);
        }

        @JavascriptInterface
        public boolean isHealthSyncEnabled() {
            return HealthConnectSyncStore.isEnabled(MainActivity.this);
        }

        @JavascriptInterface
        public void startGoogleSignIn() {
            runOnUiThread(() -> openExternal(Uri.parse(
                    APP_ORIGIN + "/api/auth/google/start?returnTo=android"
            )));
        }

        /**
         * Called on the bridge thread; the method it calls runs the network part on its own
         * thread.
         */
        @JavascriptInterface
        public void authenticateWithPassword(String requestJson) {
            MainActivity.this.authenticateWithPassword(requestJson);
        }

        /**
         * Shows a test notification at once when allowed. Otherwise it sets
         * showTestAfterPermission and asks for the grant, and onRequestPermissionsResult shows the
         * test after a grant.
         */
        @JavascriptInterface
        public void showTestNotification() {
            runOnUiThread(() -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    showTestAfterPermission = true;
                    MainActivity.this.requestPermissions(
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            NOTIFICATION_PERMISSION_REQUEST
                    );
                    return;
                }
                ReminderScheduler.showNotification(
                        MainActivity.this,
                        "test",
                        "PriraLor test notification",
                        "12:00"
                );
            });
        }

        @JavascriptInterface public String getUnreadReminderKeys() {
            return ReminderScheduler.unreadReminderKeys(MainActivity.this);
        }

        @JavascriptInterface public void clearUnreadReminders() {
            ReminderScheduler.clearUnread(MainActivity.this);
        }

        /**
         * Refuses and warns when notifications are off, because the test alarm could not be seen.
         * The scheduler's own result is returned otherwise.
         */
        @JavascriptInterface
        public boolean scheduleTestAlarm() {
            if (!NotificationManagerCompat.from(MainActivity.this).areNotificationsEnabled()) {
                runOnUiThread(() -> Toast.makeText(
                        MainActivity.this,
                        "Allow PriraLor notifications in Android settings before testing alarms.",
                        Toast.LENGTH_LONG
                ).show());
                return false;
            }
            return ReminderScheduler.scheduleTestAlarm(MainActivity.this);
        }

        /**
         * Asks the user before pinning the app for a focus session of 1 second to 24 hours. A new
         * call cancels any earlier timer and dialog, and the expiry time is fixed when the call is
         * made.
         */
        @JavascriptInterface
        public void startFocusLock(int remainingSeconds) {
            // Values outside 1 to 86,400 seconds are ignored without telling the page.
            if (remainingSeconds < 1 || remainingSeconds > 86_400) return;
            runOnUiThread(() -> {
                if (focusLockExpiry != null) focusLockHandler.removeCallbacks(focusLockExpiry);
                if (focusLockConfirmationDialog != null) focusLockConfirmationDialog.dismiss();
                // Example: 1,500 seconds requested and Pin app tapped 20 seconds later leaves
                // 1,480,000 ms, which startPinnedFocusScreen computes from this fixed end time.
                focusLockExpiresAtElapsed = SystemClock.elapsedRealtime()
                        + TimeUnit.SECONDS.toMillis(remainingSeconds);
                focusLockConfirmationDialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Pin PriraLor for focus?")
                        .setMessage(
                                "Android app pinning can limit switching to other apps. Calls and notifications remain controlled by Android and may interrupt. Pause or Reset the timer, or use Android's unpin gesture, to exit."
                        )
                        .setPositiveButton("Pin app", (dialog, which) -> {
                            focusLockConfirmationDialog = null;
                            startPinnedFocusScreen();
                        })
                        .setNegativeButton("Not now", (dialog, which) -> focusLockConfirmationDialog = null)
                        .setOnCancelListener(dialog -> focusLockConfirmationDialog = null)
                        .create();
                focusLockConfirmationDialog.show();
            });
        }

        /**
         * Closes any open confirmation, cancels the expiry timer and unpins, so Pause or Reset in
         * the page ends pinning at once.
         */
        @JavascriptInterface
        public void stopFocusLock() {
            runOnUiThread(() -> {
                if (focusLockConfirmationDialog != null) focusLockConfirmationDialog.dismiss();
                focusLockConfirmationDialog = null;
                if (focusLockExpiry != null) focusLockHandler.removeCallbacks(focusLockExpiry);
                focusLockExpiry = null;
                stopPinnedFocusScreen();
            });
        }
    }

    /**
     * Any lock-task state other than none, whether screen pinning or full lock task, counts as
     * pinned.
     */
    private boolean isFocusScreenPinned() {
        ActivityManager activityManager = getSystemService(ActivityManager.class);
        return activityManager != null
                && activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    /**
     * Pins the activity with startLockTask and schedules unpinning when the focus time ends. If
     * the time has already run out, nothing is pinned.
     */
    private void startPinnedFocusScreen() {
        long remainingMillis = focusLockExpiresAtElapsed - SystemClock.elapsedRealtime();
        if (remainingMillis <= 0) return;
        try {
            // The state is checked again after startLockTask, because Android may not pin, for
            // example when app pinning is turned off. In that case the user is told how to enable
            // it and no timer is set.
            if (!isFocusScreenPinned()) startLockTask();
            if (isFocusScreenPinned()) {
                focusLockExpiry = () -> {
                    focusLockExpiry = null;
                    stopPinnedFocusScreen();
                };
                focusLockHandler.postDelayed(focusLockExpiry, remainingMillis);
                return;
            }
            Toast.makeText(
                    this,
                    "Enable Android Settings > Security > App pinning to limit app switching.",
                    Toast.LENGTH_LONG
            ).show();
        } catch (RuntimeException error) {
            Log.e("PriraLorFocus", "Android could not pin PriraLor.", error);
            Toast.makeText(
                    this,
                    "Android could not pin PriraLor. Use the in-app Pause or Reset controls.",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Unpins only when a lock task is active. Failures are reported with a hint to use Android's
     * own unpin controls.
     */
    private void stopPinnedFocusScreen() {
        if (!isFocusScreenPinned()) return;
        try {
            stopLockTask();
        } catch (RuntimeException error) {
            Log.e("PriraLorFocus", "Android could not unpin PriraLor.", error);
            Toast.makeText(
                    this,
                    "Use Android's screen-pinning controls to leave focus mode.",
                    Toast.LENGTH_LONG
            ).show();
        }
    }
}
