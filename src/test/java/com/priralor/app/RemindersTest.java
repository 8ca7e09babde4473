/*
 * Tests reminder scheduling through the page bridge and ReminderScheduler under Robolectric's
 * alarm and notification shadows. Alarms are found by the reminder_id extra on their saved intents
 * and fired directly. The tests then check the posted notification, the unread keys in the form
 * id|time, and the alarm armed for the next occurrence. Other tests cover list validation, pruning
 * of unread keys on replace, the daily motivation alarm, the order of the notification and
 * exact-alarm prompts, and the one-time test alarm.
 */
package com.priralor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Reminders, their alarms and notifications, and the daily motivation. */
public class RemindersTest extends AppTest {
    /**
     * Two valid reminders; the padded title checks that the notification shows it trimmed, as
     * Drink water.
     */
    private static final String TWO = "[{\"id\":\"water\",\"title\":\" Drink water \",\"time\":\"08:30\"},"
            + "{\"id\":\"walk\",\"title\":\"Walk\",\"time\":\"18:00\"}]";

    /**
     * Two tests switch exact alarms off; this puts the shadow setting back after each test.
     */
    @After
    public void exactAlarmsBack() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    /**
     * Returns the alarms whose saved intent carries this reminder id; an empty list means nothing
     * is armed for it.
     */
    List<ScheduledAlarm> alarms(String id) {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(alarm -> id.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("reminder_id")))
                .collect(Collectors.toList());
    }

    /**
     * Idling after the alarm lets the receiver post its notification and finish its work before
     * the test looks.
     */
    void fire(ScheduledAlarm alarm) {
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        idle();
    }

    List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Renders a notification as title: text, the form every assertion here compares against.
     */
    static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void syncedReminderFiresPostsMarksUnreadAndArmsTomorrow() throws Exception {
        MainActivity.NativeReminderBridge bridge = bridge(launch().get());
        // Syncing arms one alarm per reminder, and the status counts both.
        assertTrue(bridge.syncReminders(TWO));
        assertEquals(1, alarms("water").size());
        assertEquals(1, alarms("walk").size());
        JSONObject status = new JSONObject(bridge.getReminderStatus());
        assertEquals(2, status.getInt("scheduledReminders"));

        ScheduledAlarm water = alarms("water").get(0);
        fire(water);
        // The fired alarm posts the trimmed title and marks water|08:30 unread. It also arms a new
        // water alarm at 08:30 that is still ahead.
        assertEquals("PriraLor reminder: Drink water", text(notifications().get(0)));
        assertEquals("[\"water|08:30\"]", bridge.getUnreadReminderKeys());
        ScheduledAlarm next = alarms("water").get(0);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(next.triggerAtTime);
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertTrue(next.triggerAtTime > System.currentTimeMillis());

        // Dismissing the notification runs its delete intent, which clears that unread key.
        notifications().get(0).deleteIntent.send();
        idle();
        assertEquals("[]", bridge.getUnreadReminderKeys());
        // clearUnreadReminders empties the keys, as seen both directly and in the status JSON.
        fire(alarms("walk").get(0));
        bridge.clearUnreadReminders();
        assertEquals("[]", new JSONObject(bridge.getReminderStatus()).getJSONArray("unreadReminderKeys").toString());
    }

    @Test
    public void aBadListIsRefusedWholeAndNothingChanges() {
        MainActivity activity = launch().get();
        assertTrue(bridge(activity).syncReminders(TWO));
        // A blank title fails the whole sync with a toast.
        assertFalse(bridge(activity).syncReminders("[{\"id\":\"tea\",\"title\":\"   \",\"time\":\"10:00\"}]"));
        idle();
        assertEquals("A reminder could not be scheduled. Check its name and time.", ShadowToast.getTextOfLatestToast());

        // Each list below has one fault and is refused. The faults are 21 entries, a non-object
        // item, an object instead of an array, an empty id, a 121-character id, a 61-character
        // title, and the times 24:00 and 9:00.
        StringBuilder many = new StringBuilder("[");
        for (int i = 0; i < 21; i++) many.append(i == 0 ? "" : ",").append("{\"id\":\"r").append(i).append("\",\"title\":\"T\",\"time\":\"10:00\"}");
        for (String list : new String[]{many + "]", "[\"water\"]", "{}",
                "[{\"id\":\"\",\"title\":\"T\",\"time\":\"10:00\"}]",
                "[{\"id\":\"" + "i".repeat(121) + "\",\"title\":\"T\",\"time\":\"10:00\"}]",
                "[{\"id\":\"a\",\"title\":\"" + "t".repeat(61) + "\",\"time\":\"10:00\"}]",
                "[{\"id\":\"a\",\"title\":\"T\",\"time\":\"24:00\"}, {\"id\":\"b\",\"title\":\"T\",\"time\":\"9:00\"}]"}) {
            assertFalse(list, ReminderScheduler.replaceReminders(app, list));
        }
        // After every refusal the two original reminders and the water alarm remain, and tea has
        // no alarm, so a rejected list changes nothing.
        assertEquals(2, ReminderScheduler.storedReminders(app).length());
        assertEquals(1, alarms("water").size());
        assertTrue(alarms("tea").isEmpty());
    }

    @Test
    public void replacingTheListPrunesUnreadKeysButKeepsMotivation() throws Exception {
        // The replace keeps walk|18:00 because walk stays in the list, even though its time moves
        // to 19:00. It also keeps the motivation key with its empty time, but drops water|08:30.
        // Water's alarm is cancelled and walk's alarm stays armed.
        ReminderScheduler.replaceReminders(app, TWO);
        ReminderScheduler.markUnread(app, "water", "08:30");
        ReminderScheduler.markUnread(app, "walk", "18:00");
        ReminderScheduler.markUnread(app, "daily-motivation", "");
        assertTrue(ReminderScheduler.replaceReminders(app, "[{\"id\":\"walk\",\"title\":\"Walk\",\"time\":\"19:00\"}]"));
        JSONArray unread = new JSONArray(ReminderScheduler.unreadReminderKeys(app));
        assertEquals(2, unread.length());
        assertTrue(unread.toString().contains("walk|18:00"));
        assertTrue(unread.toString().contains("daily-motivation|"));
        assertTrue(alarms("water").isEmpty());
        assertEquals(1, alarms("walk").size());
    }

    @Test
    public void motivationKeepsItsTimeForTheDayThenFiresAndPicksTheNextDay() {
        // Launch alone arms the motivation alarm, for a time between 09:00 and 21:59 that is still
        // ahead.
        launch();
        ScheduledAlarm first = alarms("daily-motivation").get(0);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(first.triggerAtTime);
        assertTrue(at.get(Calendar.HOUR_OF_DAY) >= 9 && at.get(Calendar.HOUR_OF_DAY) <= 21);
        assertTrue(first.triggerAtTime > System.currentTimeMillis());
        // Rescheduling twice keeps the same time for the day instead of choosing a new one.
        ReminderScheduler.rescheduleAll(app);
        ReminderScheduler.rescheduleAll(app);
        assertEquals(first.triggerAtTime, alarms("daily-motivation").get(0).triggerAtTime);

        // The motivational line travels in the reminder_title extra and becomes the notification
        // text.
        String line = shadowOf(first.operation).getSavedIntent().getStringExtra("reminder_title");
        fire(alarms("daily-motivation").get(0));
        assertEquals("PriraLor motivation: " + line, text(notifications().get(0)));
        // After firing, the next motivation alarm falls on tomorrow's day of the year.
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(alarms("daily-motivation").get(0).triggerAtTime);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void notificationPermissionThenExactAlarmPrompt() {
        MainActivity activity = launch().get();
        // Exact alarms are turned off so that the grant below leads to the exact-alarm prompt.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        bridge(activity).requestPermissions();
        idle();
        // The notification permission is asked first, under request code 4101; a denial only shows
        // the settings hint.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(4101, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Allow PriraLor notifications in Android settings to receive reminders.", ShadowToast.getTextOfLatestToast());

        // A grant then opens the exact-alarm dialog, whose positive button leads to the system
        // screen for that permission.
        activity.onRequestPermissionsResult(4101, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Allow exact PriraLor reminders", shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void testNotificationWaitsForTheGrantAndSkipsTheAlarmPrompt() {
        MainActivity activity = launch().get();
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // The test notification is posted once the notification grant arrives, and no exact-alarm
        // dialog follows, although exact alarms are off.
        bridge(activity).showTestNotification();
        idle();
        activity.onRequestPermissionsResult(4101, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("PriraLor reminder: PriraLor test notification", text(notifications().get(0)));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void testAlarmOnlyPostsAndIsRefusedWhenNotificationsAreOff() {
        MainActivity activity = launch().get();
        // The one-time test alarm is marked by reminder_one_time_test and set for at most a minute
        // ahead.
        assertTrue(bridge(activity).scheduleTestAlarm());
        ScheduledAlarm test = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(alarm -> shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("reminder_one_time_test", false))
                .findFirst().get();
        assertTrue(test.triggerAtTime - System.currentTimeMillis() <= 60_000);
        Intent intent = shadowOf(test.operation).getSavedIntent();
        // Firing it posts its notification but arms nothing more for its id and adds no unread
        // key.
        fire(test);
        assertEquals("PriraLor alarm test: PriraLor background alarm test", text(notifications().get(0)));
        assertTrue(alarms(intent.getStringExtra("reminder_id")).isEmpty());
        assertEquals("[]", bridge(activity).getUnreadReminderKeys());

        // With notifications disabled, the test alarm is refused.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(bridge(activity).scheduleTestAlarm());
    }
}
