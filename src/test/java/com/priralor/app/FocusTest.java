/*
 * Tests the focus calls on the bridge: usage reporting from UsageStatsManager events, the settings
 * screen opened for usage access, and the lock-task focus lock. The usage test first denies access
 * and checks that the explanation dialog leads to the app's details settings. It then allows
 * access, feeds in a timeline of events and checks the reported minutes. The lock test checks that
 * out-of-range durations show no prompt, that confirming the prompt pins the task until the time
 * runs out, and that stopFocusLock ends the lock early.
 */
package com.priralor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.DialogInterface;
import android.os.Process;
import android.provider.Settings;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder;

/** Focus usage and the focus lock. */
public class FocusTest extends AppTest {
    /**
     * Adds one event to the shadow so the app's UsageStatsManager query returns it.
     */
    void event(String packageName, long at, int type) {
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(
                EventBuilder.buildEvent().setPackage(packageName).setTimeStamp(at).setEventType(type).build());
    }

    /**
     * Sets the app op the app checks for usage access; the assertions below show MODE_DEFAULT
     * counts as denied.
     */
    void usageAccess(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void usageCountsOtherAppsTodayOnceAccessIsAllowed() throws Exception {
        MainActivity activity = launch().get();
        usageAccess(AppOpsManager.MODE_DEFAULT);
        JSONObject denied = new JSONObject(bridge(activity).getDeviceFocusUsage());
        assertFalse(denied.getBoolean("permission"));
        // When access is denied, the answer carries only the permission flag, with no minutes.
        assertFalse(denied.has("minutes"));
        bridge(activity).openDeviceFocusSettings();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Allow Focus access", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // While access is denied, confirming the dialog opens the app's details settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Makes it about noon locally, so events two hours back still fall on today.
        middayZone();
        usageAccess(AppOpsManager.MODE_ALLOWED);
        // The expected 3 comes from three spans: com.video from 0 to 90 s, com.chat from 600 to
        // 660 s (ended when the screen turns non-interactive), and com.chat from 700 to 760 s.
        // That makes 210 s of other-app time. The unmatched pause at 60 s and the app's own resume
        // add nothing.
        long start = System.currentTimeMillis() - Duration.ofHours(2).toMillis();
        event("com.video", start, UsageEvents.Event.ACTIVITY_RESUMED);
        event("com.chat", start + 60_000, UsageEvents.Event.ACTIVITY_PAUSED);
        event("com.video", start + 90_000, UsageEvents.Event.ACTIVITY_PAUSED);
        event(app.getPackageName(), start + 100_000, UsageEvents.Event.ACTIVITY_RESUMED);
        event("com.chat", start + 600_000, UsageEvents.Event.ACTIVITY_RESUMED);
        event("com.chat", start + 660_000, UsageEvents.Event.SCREEN_NON_INTERACTIVE);
        event("com.chat", start + 700_000, UsageEvents.Event.ACTIVITY_RESUMED);
        event("com.chat", start + 760_000, UsageEvents.Event.ACTIVITY_PAUSED);
        JSONObject usage = new JSONObject(bridge(activity).getDeviceFocusUsage());
        assertTrue(usage.getBoolean("permission"));
        assertEquals(3, usage.getInt("minutes"));

        bridge(activity).openDeviceFocusSettings();
        idle();
        // Once access is allowed, the same call opens the usage access settings instead.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void focusLockAsksThenPinsUntilItExpiresOrIsStopped() {
        MainActivity activity = launch().get();
        ActivityManager activityManager = app.getSystemService(ActivityManager.class);
        // Zero seconds and one second over a day are both expected to show no prompt.
        bridge(activity).startFocusLock(0);
        bridge(activity).startFocusLock(86_401);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        bridge(activity).startFocusLock(1_500);
        idle();
        // The lock only starts after the user confirms the prompt.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activityManager.getLockTaskModeState());
        // At 1,499 seconds the task is still pinned; two more seconds pass the 1,500-second
        // duration and the lock ends.
        idleFor(Duration.ofSeconds(1_499));
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activityManager.getLockTaskModeState());
        idleFor(Duration.ofSeconds(2));
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activityManager.getLockTaskModeState());

        bridge(activity).startFocusLock(600);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activityManager.getLockTaskModeState());
        // stopFocusLock ends the lock long before the 600 seconds run out.
        bridge(activity).stopFocusLock();
        idle();
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activityManager.getLockTaskModeState());
    }
}
