/*
 * Base class for the Robolectric tests. It starts one HTTPS site for the whole run. Before each
 * test it sets up a synchronous WorkManager and a validated network. After each test it restores
 * the default time zone and clears the HealthSyncDatabase singleton. A WebView shadow appends
 * every evaluated script to the static scripts list, which pageGot and waitForPage search. The
 * helpers launch MainActivity, reach its WebView and the PriraLorNativeReminders interface, drive
 * the main looper, wait for work to finish, and override single paths on the site.
 */
package com.priralor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;
import com.priralor.stubs.StubSite;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/** Runs the app in Robolectric against the stand-in site, and records what the page is sent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.PageWebView.class)
public abstract class AppTest {
    /**
     * Static so the WebView shadow, which holds no reference to the test, can append to it.
     * startApp clears it before each test.
     */
    static final List<String> scripts = new ArrayList<>();
    private static StubSite site;
    Application app;

    /** The WebView's page: every script evaluated on it is kept in order. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recording before delegating keeps the list in the order the scripts were sent.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    static synchronized StubSite site() throws Exception {
        // Created once and then reused by every test in the process. The method is synchronized so
        // that two first calls cannot each build a server on port 443.
        if (site == null) site = new StubSite(443);
        return site;
    }

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        scripts.clear();
        site();
        // SynchronousExecutor runs enqueued work on the calling thread, so a worker's state is
        // settled when enqueue returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(
                app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Every test starts online; tests call online(false) to simulate no connection.
        online(true);
    }

    /**
     * Captured when the class loads, so closeDatabase can undo any change middayZone makes.
     */
    private static final java.util.TimeZone ZONE = java.util.TimeZone.getDefault();

    /** Puts the device in a time zone where it is now about noon, so a test's day has room both ways. */
    static void middayZone() {
        // At 20:00 UTC the offset becomes -8 hours, so local time is 12:00; at 01:00 UTC it
        // becomes +11. Offsets range from +12 to -11, well within what ZoneOffset allows.
        int utcHour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(java.time.ZoneOffset.ofHours(12 - utcHour)));
    }

    @After
    public void closeDatabase() throws Exception {
        java.util.TimeZone.setDefault(ZONE);
        // The database lives in a private static field. Closing it and setting the field to null
        // makes the next get open a new instance rather than reuse a closed one.
        Field instance = HealthSyncDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        HealthSyncDatabase database = (HealthSyncDatabase) instance.get(null);
        if (database != null) database.close();
        instance.set(null, null);
    }

    /**
     * Capabilities without INTERNET and VALIDATED make the active network look offline; validated
     * adds both.
     */
    void online(boolean validated) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (validated) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    ActivityController<MainActivity> launch() {
        return launch(new Intent(app, MainActivity.class));
    }

    ActivityController<MainActivity> launch(Intent intent) {
        // setup takes the activity through create, start, resume and visible. The idle afterwards
        // runs whatever the activity posted to the main looper along the way.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    static WebView webView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The WebView sits at index 0 of the content root's first child, next to the ad container
        // at index 1.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    static MainActivity.NativeReminderBridge bridge(MainActivity activity) {
        // Returns the object registered under PriraLorNativeReminders, so tests call the same
        // methods the page does.
        return (MainActivity.NativeReminderBridge) shadowOf(webView(activity)).getJavascriptInterface("PriraLorNativeReminders");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Runs the main loop until the condition holds, while background threads do their part. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Twenty-second deadline. Each pass idles the main looper, then sleeps 10 ms so background
        // threads can post results for the next idle to run.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out waiting");
            idle();
            Thread.sleep(10);
        }
    }

    static boolean pageGot(String part) {
        // Reads the list under its own lock.
        synchronized (scripts) {
            return scripts.stream().anyMatch(script -> script.contains(part));
        }
    }

    static void waitForPage(String part) throws InterruptedException {
        waitUntil(() -> pageGot(part));
    }

    WorkInfo.State finish(java.util.UUID id) throws Exception {
        WorkManager manager = WorkManager.getInstance(app);
        waitUntil(() -> {
            try {
                WorkInfo.State state = manager.getWorkInfoById(id).get().getState();
                // Any state other than RUNNING or ENQUEUED ends the wait: SUCCEEDED, FAILED,
                // CANCELLED or BLOCKED.
                return state != WorkInfo.State.RUNNING && state != WorkInfo.State.ENQUEUED;
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        });
        return manager.getWorkInfoById(id).get().getState();
    }

    /**
     * Makes the site answer path with this status and body instead of its own answer, or its own
     * answer again when status is 0: test-only, for answers the stand-in never gives by itself.
     */
    static void siteAnswers(String path, int status, String body) throws Exception {
        // Uses reflection to reach the site's private HttpServer and swap the handler for one
        // path.
        Field field = StubSite.class.getDeclaredField("server");
        field.setAccessible(true);
        com.sun.net.httpserver.HttpServer server = (com.sun.net.httpserver.HttpServer) field.get(site());
        try {
            // The old handler is removed first because createContext throws for a path that is
            // already registered.
            server.removeContext(path);
        } catch (IllegalArgumentException none) {
            // The site was answering for itself.
        }
        if (status == 0) return;
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // -1 tells HttpServer there is no body, so an empty body sends headers only; otherwise
            // the exact byte length is declared.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /** Registers an account on the site and keeps its session cookie in the WebView's store. */
    static String signedInAccount(String email) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://priralor.example/api/auth/password/register").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(("{\"name\":\"Asha\",\"email\":\"" + email + "\",\"password\":\"long-enough\"}").getBytes(StandardCharsets.UTF_8));
        }
        // Registration must return 201; any other code fails the calling test.
        if (connection.getResponseCode() != 201) throw new AssertionError("HTTP " + connection.getResponseCode());
        // Stores the raw Set-Cookie value under the site root, so code that reads cookies for that
        // site finds the session.
        android.webkit.CookieManager.getInstance().setCookie("https://priralor.example/", connection.getHeaderField("Set-Cookie"));
        return email;
    }
}
