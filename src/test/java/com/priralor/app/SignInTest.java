/*
 * Drives MainActivity's JavaScript bridge through password and Google sign-in. Each outcome is
 * judged by the reply sent to the page, toasts, the session cookie that CookieManager holds for
 * the site, and site().requests(). The Google test acts as the browser itself: it follows the
 * start URL to its 302 and hands the Location back to the activity as a new intent.
 */
package com.priralor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Password and Google sign-in. */
public class SignInTest extends AppTest {
    /**
     * Each password attempt below waits for this prefix before its reply is checked.
     */
    static final String RESULT = "__priraLorPasswordAuthResult(";

    /**
     * A null from getCookie becomes a non-null string, so callers can use contains() without a
     * null check.
     */
    static String session() {
        String cookie = CookieManager.getInstance().getCookie("https://priralor.example/");
        return cookie == null ? "" : cookie;
    }

    @Test
    public void passwordRegisterSavesTheSessionAndLoginChecksThePassword() throws Exception {
        MainActivity activity = launch().get();
        // nanoTime keeps the address unique, so register does not meet an account that already
        // exists.
        String email = "mira-" + System.nanoTime() + "@example.com";
        bridge(activity).authenticateWithPassword("{\"mode\":\"register\",\"name\":\"Mira\",\"email\":\"" + email
                + "\",\"password\":\"long-enough\"}");
        waitForPage(RESULT);
        // The reply's JSON sits inside a quoted script string, so a key appears as \"provider\".
        // The Java literal therefore escapes both the backslash and the quote.
        assertTrue(pageGot("\\\"provider\\\":\\\"password\\\""));
        assertTrue(session().contains("priralor_session="));

        // Clearing scripts keeps the register reply from satisfying the wait and the checks for
        // the wrong-password login.
        scripts.clear();
        bridge(activity).authenticateWithPassword("{\"mode\":\"login\",\"email\":\"" + email + "\",\"password\":\"wrong-one\"}");
        waitForPage(RESULT);
        assertTrue(pageGot("Incorrect email or password."));
        scripts.clear();
        bridge(activity).authenticateWithPassword("{\"mode\":\"login\",\"email\":\"" + email + "\",\"password\":\"long-enough\"}");
        waitForPage(RESULT);
        assertTrue(pageGot("\\\"email\\\":\\\"" + email + "\\\""));
    }

    @Test
    public void passwordRequestsAreCheckedBeforeAnythingIsSent() throws Exception {
        MainActivity activity = launch().get();
        int before = site().requests().size();
        // Null, non-JSON, an unknown mode, and a login with a 4,100-character password and no
        // email must each be answered with Invalid sign-in request. and make no HTTP call.
        for (String request : new String[]{null, "not json", "{\"mode\":\"reset\",\"email\":\"a@b.c\"}",
                "{\"mode\":\"login\",\"password\":\"" + "p".repeat(4_100) + "\"}"}) {
            bridge(activity).authenticateWithPassword(request);
        }
        idle();
        assertEquals(4, scripts.stream().filter(s -> s.contains("Invalid sign-in request.")).count());
        // An unchanged request count shows that none of the four reached the site.
        assertEquals(before, site().requests().size());

        // A well-formed register with an empty name gets a field message instead, and no session
        // cookie may appear.
        bridge(activity).authenticateWithPassword("{\"mode\":\"register\",\"name\":\"\",\"email\":\"x@example.com\",\"password\":\"long-enough\"}");
        waitForPage("Enter your name and a valid email address.");
        assertFalse(session().contains("priralor_session="));
    }

    @Test
    public void googleSignInOpensOutsideAndTheHandoffSignsIn() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        bridge(activity).startGoogleSignIn();
        idle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://priralor.example/api/auth/google/start?returnTo=android", browser.getDataString());

        // Redirects are not followed, so the 302's Location, the link back into the app, can be
        // read and then delivered through controller.newIntent.
        HttpURLConnection connection = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        Uri back = Uri.parse(connection.getHeaderField("Location"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, back));
        waitForPage("location.replace('dashboard.html')");
        assertTrue(pageGot("\\\"provider\\\":\\\"google\\\""));
        assertTrue(session().contains("priralor_session="));
        assertEquals("Google account connected to PriraLor.", ShadowToast.getTextOfLatestToast());

        // Delivering the same Location again must end in the expired message, so a handoff works
        // only once.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, back));
        waitUntil(() -> "This Google sign-in has expired. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aMalformedHandoffIsRefusedAtOnce() throws Exception {
        int before = site().requests().size();
        // The app refuses the handoff value short on its own. Only requests made after before are
        // searched, and none of them may be the mobile session POST.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("priralor://google-auth?handoff=short")));
        assertEquals("Google sign-in did not complete. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(site().requests().subList(before, site().requests().size()).contains("POST /api/auth/mobile/session"));
    }
}
