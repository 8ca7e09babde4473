/*
 * Launches MainActivity under Robolectric and checks when the ad container is shown, how many
 * children it has for each monetization status, and what the bridge's rewarded-ad calls send back
 * to the page. Each test waits for the entitlement check by polling a private flag through
 * reflection. It then asserts on the container's visibility or child count and on the scripts
 * recorded for the page. sitePlan overrides the site's monetization status for a case, and the
 * @After method removes the override so the next test sees the site's own answer again.
 */
package com.priralor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Ad entitlement, consent and banner, and rewarded ads. */
public class AdsTest extends AppTest {
    /**
     * Forty characters long. The refusal test varies it with a short string and with a trailing
     * '!', and expects both to be refused.
     */
    private static final String CHALLENGE = "c".repeat(40);

    /**
     * Depends on the layout: the content root's first child holds the WebView at index 0 and the
     * ad container at index 1. Changing that order breaks every ad assertion here.
     */
    static ViewGroup adContainer(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
    }

    /**
     * Polls adEntitlementCheckInProgress until it turns false, then idles once more so any UI
     * updates posted at the end of the check have run.
     */
    static void waitForEntitlement(MainActivity activity) throws Exception {
        Field checking = MainActivity.class.getDeclaredField("adEntitlementCheckInProgress");
        checking.setAccessible(true);
        waitUntil(() -> {
            try {
                return !checking.getBoolean(activity);
            } catch (IllegalAccessException error) {
                throw new IllegalStateException(error);
            }
        });
        idle();
    }

    /** The site answers this plan instead of the free one: test-only, as a paid account can't be bought. */
    static void sitePlan(String statusJson) throws Exception {
        // Status 0 makes siteAnswers remove the override, so passing null restores the site's own
        // status answer.
        siteAnswers("/api/monetization/status", statusJson == null ? 0 : 200, statusJson);
    }

    @After
    public void freePlan() throws Exception {
        sitePlan(null);
    }

    @Test
    public void signedOutFreeAccountGetsConsentBannerAndOneNotice() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        waitForEntitlement(activity);
        ViewGroup container = adContainer(activity);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertTrue(site().requests().contains("GET /api/monetization/ads/config"));

        // Gaining window focus brings up the no-ads notice. After it is dismissed, losing and
        // regaining focus is expected to show no second notice.
        controller.windowFocusChanged(true);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Want PriraLor without ads?", shadowOf(notice).getTitle().toString());
        notice.dismiss();
        // The reset clears the latest dialog, so the null check below can only pass if no new
        // dialog appeared.
        ShadowAlertDialog.reset();
        controller.windowFocusChanged(false).windowFocusChanged(true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A resume and an explicit refresh each run the entitlement check again, and the banner is
        // expected to stay visible after both.
        controller.pause().resume();
        waitForEntitlement(activity);
        assertEquals(View.VISIBLE, container.getVisibility());
        bridge(activity).refreshAdEntitlement();
        waitForEntitlement(activity);
        assertEquals(View.VISIBLE, container.getVisibility());

        // Suppression hides the container and lifting it shows the container again, without a new
        // entitlement check.
        bridge(activity).setAdSuppressed(true);
        idle();
        assertEquals(View.GONE, container.getVisibility());
        bridge(activity).setAdSuppressed(false);
        idle();
        assertEquals(View.VISIBLE, container.getVisibility());

        // With no validated network, a resume hides the container.
        online(false);
        controller.pause().resume();
        idle();
        assertEquals(View.GONE, container.getVisibility());

        // When no privacy options are needed, the call answers with a toast instead of a form.
        bridge(activity).showAdPrivacyOptions();
        idle();
        assertEquals("No extra advertising privacy options are required right now.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyTheTwoActivePaidPlansRemoveAdsAndUnknownPlansStayUnverified() throws Exception {
        // Each row pairs a status body with the expected child count of the ad container. An
        // active yearly plan expects 0. An inactive monthly plan expects 1. An active free plan
        // expects 1. An inactive free plan with ads disabled expects 0. The unknown plan expects
        // 0.
        String[][] cases = {
            {"{\"plan\":\"pro_yearly\",\"entitlementActive\":true,\"adsEnabled\":true}", "0"},
            {"{\"plan\":\"pro_monthly\",\"entitlementActive\":false,\"adsEnabled\":true}", "1"},
            {"{\"plan\":\"free\",\"entitlementActive\":true,\"adsEnabled\":true}", "1"},
            {"{\"plan\":\"free\",\"entitlementActive\":false,\"adsEnabled\":false}", "0"},
            {"{\"plan\":\"enterprise\",\"entitlementActive\":false,\"adsEnabled\":true}", "0"},
        };
        for (String[] plan : cases) {
            sitePlan(plan[0]);
            MainActivity activity = launch().get();
            waitForEntitlement(activity);
            // The status body serves as the assertion message, so a failing case names its plan.
            assertEquals(plan[0], Integer.parseInt(plan[1]), adContainer(activity).getChildCount());
        }
    }

    @Test
    public void signedInFreeAccountIsPaidForARewardedAd() throws Exception {
        signedAccount();
        MainActivity activity = launch().get();
        waitForEntitlement(activity);
        // A signed-in free account with a 40-character challenge and a g_ id gets a true result,
        // and the banner stays visible.
        bridge(activity).showRewardedAd(CHALLENGE, "g_user-1");
        waitForPage("onPriraLorRewardedAdResult(true,\"Google is verifying your reward.");
        assertEquals(View.VISIBLE, adContainer(activity).getVisibility());
    }

    @Test
    public void rewardedAdsRefuseBadIdsSignedOutAccountsAndTheTestCall() throws Exception {
        MainActivity activity = launch().get();
        waitForEntitlement(activity);
        // Signed out, even arguments of the shape accepted above are refused.
        bridge(activity).showRewardedAd(CHALLENGE, "g_user");
        idle();
        assertTrue(pageGot("onPriraLorRewardedAdResult(false,\"Rewarded ads are not available right now.\")"));

        signedAccount();
        bridge(activity).refreshAdEntitlement();
        idle();
        waitForEntitlement(activity);
        // Clearing the recorded scripts means the count below sees only these four calls.
        scripts.clear();
        // Four calls, each expected to be refused: a short challenge, the challenge with an extra
        // '!', an id without the g_ start that the accepted ids have, and both values null.
        for (String[] ids : new String[][]{{"short", "g_user"}, {CHALLENGE + "!", "g_user"}, {CHALLENGE, "user"}, {null, null}}) {
            bridge(activity).showRewardedAd(ids[0], ids[1]);
        }
        idle();
        assertEquals(4, scripts.stream().filter(s -> s.contains("(false,\"Rewarded ads are not available right now.\")")).count());
        // No call may send a true result.
        assertFalse(pageGot("(true,"));

        // The test entry point is expected to report that it is unavailable.
        bridge(activity).showRewardedAdTest();
        idle();
        assertTrue(pageGot("onPriraLorRewardedAdTestResult(\"Test rewarded ads are unavailable in this build.\")"));
    }

    private static void signedAccount() throws Exception {
        // nanoTime makes each email unique, so repeated registrations never collide with an
        // account that already exists on the site.
        signedInAccount("ads-" + System.nanoTime() + "@example.com");
    }

    private static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog);
    }
}
