/*
 * Keeps a saved list of daily reminders and one randomly timed daily motivation message in
 * SharedPreferences, and turns them into one-shot AlarmManager broadcasts sent to
 * ReminderReceiver. replaceReminders checks the incoming JSON, cancels the alarms of the
 * previously stored ids, trims the unread set, saves, and then schedules each reminder's next
 * occurrence. rescheduleAll rebuilds the alarms from storage, while scheduleNext and
 * scheduleNextMotivation request the following single occurrence. Unread entries are "id|time"
 * strings in a shared string set that markUnread, dismissUnread and clearUnread rewrite. Alarms
 * fall back to inexact delivery when exact alarms are not permitted.
 */
package com.priralor.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReminderScheduler {
    private static final String PREFS = "native-reminders";
    private static final String SCHEDULE_KEY = "schedule";
    private static final String UNREAD_KEY = "unread";
    private static final String MOTIVATION_ID = "daily-motivation";
    private static final String MOTIVATION_DAY_KEY = "motivation-day";
    private static final String MOTIVATION_AT_KEY = "motivation-at";
    private static final String MOTIVATION_TEXT_KEY = "motivation-text";
    private static final String TAG = "PriraLorReminders";
    /**
     * Accepts only 24-hour "HH:MM" with two-digit fields from 00:00 to 23:59, so "9:30" and
     * "24:00" are rejected.
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("^(?:[01]\\d|2[0-3]):[0-5]\\d$");
    /**
     * One line is chosen at random for each newly scheduled motivation, and index 0 is the
     * fallback text when a reused alarm finds no saved text.
     */
    private static final String[] MOTIVATION_LINES = {
        "Discipline mood ka intezar nahi karti\u2014bas aaj ka ek chhota step le.",
        "Roz ki chhoti mehnat, kal ka bada confidence banti hai.",
        "Perfect din ka wait mat karo; aaj se shuru karna hi progress hai.",
        "Mann na bhi ho, apne goal ke liye paanch minute zaroor nikaalo.",
        "Consistency dheere chal sakti hai, par tumhe aage zaroor le jaati hai.",
        "Aaj ka ek sahi faisla, kal ki aadat ban sakta hai.",
        "Apne kal se behtar banne ke liye aaj bas ek kaam poora karo.",
        "Motivation shuru karati hai; discipline tumhe manzil tak le jaata hai."
    };

    /**
     * All members are static and the constructor is private, so the class is never instantiated.
     */
    private ReminderScheduler() {}

    /**
     * Replaces the whole schedule at once: more than 20 entries, any invalid entry or unparsable
     * JSON returns false before any alarm is cancelled or anything is saved.
     */
    static boolean replaceReminders(Context context, String json) {
        try {
            JSONArray reminders = new JSONArray(json);
            if (reminders.length() > 20) return false;
            JSONArray normalized = new JSONArray();
            for (int index = 0; index < reminders.length(); index++) {
                JSONObject reminder = reminders.optJSONObject(index);
                // An element that is not an object, such as a number, a string or null, rejects
                // the whole array.
                if (reminder == null) return false;

                String id = reminder.optString("id", "");
                // The title is trimmed before its length check, so "  Gym  " is stored as "Gym"
                // and a title of only spaces is rejected; the id is not trimmed.
                String title = reminder.optString("title", "").trim();
                String time = reminder.optString("time", "");
                if (id.isEmpty() || id.length() > 120 || title.isEmpty()
                    || title.length() > 60 || !TIME_PATTERN.matcher(time).matches()) {
                    return false;
                }

                // Only id, title and time are copied, so any other fields in the input are dropped
                // from the saved schedule.
                JSONObject item = new JSONObject();
                item.put("id", id);
                item.put("title", title);
                item.put("time", time);
                normalized.put(item);
            }
            // Every previously stored id is cancelled before the new list is scheduled, so
            // reminders that were removed stop firing. Cancelling by id alone works because the
            // PendingIntent is matched on its id-based data URI and request code, not on its
            // extras.
            JSONArray previous = storedReminders(context);
            java.util.Set<String> previousIds = new java.util.HashSet<>();
            for (int index = 0; index < previous.length(); index++) {
                JSONObject reminder = previous.optJSONObject(index);
                if (reminder != null) previousIds.add(reminder.optString("id", ""));
            }
            for (String previousId : previousIds) cancel(context, previousId);

            java.util.Set<String> currentIds = new java.util.HashSet<>();
            for (int index = 0; index < normalized.length(); index++) {
                JSONObject reminder = normalized.optJSONObject(index);
                if (reminder != null) currentIds.add(reminder.optString("id", ""));
            }
            // The set returned by getStringSet is copied because SharedPreferences does not allow
            // that instance to be modified.
            java.util.Set<String> unread = new java.util.HashSet<>(
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getStringSet(UNREAD_KEY, java.util.Collections.emptySet())
            );
            // Keeps motivation entries and entries whose id prefix belongs to a current reminder.
            // For example, with current ids {"a"}, "a|08:00" stays, "b|09:00" is dropped, and
            // "ab|07:00" is also dropped because it does not start with "a|".
            unread.removeIf(item ->
                !item.startsWith(MOTIVATION_ID + "|") &&
                    currentIds.stream().noneMatch(id -> item.startsWith(id + "|"))
            );
            // The new schedule and the trimmed unread set go into a single edit, and apply()
            // writes them to disk asynchronously.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(SCHEDULE_KEY, normalized.toString())
                .putStringSet(UNREAD_KEY, unread)
                .apply();
            // Alarms are registered only after the save, so storedReminders already returns the
            // new list.
            scheduleAll(context, normalized);
            return true;
        } catch (JSONException | RuntimeException error) {
            Log.e(TAG, "Could not save the native reminder schedule.", error);
            return false;
        }
    }

    /**
     * Does not cancel anything first. Registering the same PendingIntent again replaces its
     * pending alarm, so repeated calls do not stack duplicates.
     */
    static void rescheduleAll(Context context) {
        scheduleAll(context, storedReminders(context));
        scheduleDailyMotivation(context);
    }

    /**
     * Returns an empty array when nothing is saved or the saved text is corrupt, so callers can
     * loop over the result without a null check.
     */
    static JSONArray storedReminders(Context context) {
        String saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(SCHEDULE_KEY, "[]");
        try {
            return new JSONArray(saved);
        } catch (JSONException error) {
            Log.e(TAG, "Saved native reminder schedule is invalid.", error);
            return new JSONArray();
        }
    }

    /**
     * Fires today at the given time if that moment is still ahead, otherwise tomorrow. At
     * 14:10:25, "18:30" gives today 18:30, and "14:10" gives 14:10:00, which has passed, so it
     * moves to tomorrow.
     */
    static void scheduleNext(Context context, String id, String title, String time) {
        if (id == null || title == null || time == null || !TIME_PATTERN.matcher(time).matches()) return;
        // The split is safe because the pattern already guaranteed two numeric fields.
        String parts[] = time.split(":");
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        next.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // Adding to DAY_OF_YEAR lets Calendar roll over month and year ends.
        if (next.getTimeInMillis() <= System.currentTimeMillis()) next.add(Calendar.DAY_OF_YEAR, 1);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) {
            Log.e(TAG, "Android AlarmManager is unavailable.");
            return;
        }
        PendingIntent pending = alarmIntent(context, id, title, time);
        // On Android 12 and later without the exact-alarm permission, the alarm is set inexactly.
        // The catch below covers the case where the exact call is still refused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), pending);
            return;
        }
        try {
            manager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), pending
            );
        } catch (SecurityException error) {
            Log.w(TAG, "Exact alarm permission is unavailable; scheduling an inexact reminder.", error);
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), pending);
        }
    }

    static void showNotification(Context context, String id, String title, String time) {
        ReminderReceiver.showNotification(context, id, title, time, false, "PriraLor reminder");
    }

    /**
     * Serializes the unread keys as a JSON array string in whatever order the stored set iterates,
     * which is not defined.
     */
    static String unreadReminderKeys(Context context) {
        JSONArray unread = new JSONArray();
        for (String item : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(UNREAD_KEY, java.util.Collections.emptySet())) {
            unread.put(item);
        }
        return unread.toString();
    }

    /**
     * Removes the whole set, including motivation entries.
     */
    static void clearUnread(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(UNREAD_KEY).apply();
    }

    /**
     * The key is "id|time", so marking the same pair twice leaves a single entry.
     */
    static void markUnread(Context context, String id, String time) {
        if (id == null || time == null) return;
        java.util.Set<String> unread = new java.util.HashSet<>(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getStringSet(UNREAD_KEY, java.util.Collections.emptySet())
        );
        unread.add(id + "|" + time);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putStringSet(UNREAD_KEY, unread)
            .apply();
    }

    /**
     * Removes only an exact "id|time" match, so the id and time must be the same strings that were
     * passed to markUnread.
     */
    static void dismissUnread(Context context, String id, String time) {
        if (id == null || time == null) return;
        java.util.Set<String> unread = new java.util.HashSet<>(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getStringSet(UNREAD_KEY, java.util.Collections.emptySet())
        );
        unread.remove(id + "|" + time);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putStringSet(UNREAD_KEY, unread)
            .apply();
    }

    static boolean isMotivation(String id) {
        return MOTIVATION_ID.equals(id);
    }

    /**
     * Schedules for today, but reuses a still-pending saved motivation alarm instead of choosing a
     * new time.
     */
    static void scheduleDailyMotivation(Context context) {
        scheduleMotivationForDate(context, Calendar.getInstance(), false);
    }

    /**
     * Forces a fresh pick for tomorrow and ignores any saved pending time.
     */
    static void scheduleNextMotivation(Context context) {
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_YEAR, 1);
        scheduleMotivationForDate(context, next, true);
    }

    private static void scheduleMotivationForDate(Context context, Calendar target, boolean force) {
        long now = System.currentTimeMillis();
        String todayKey = formatDay(target);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String storedDay = prefs.getString(MOTIVATION_DAY_KEY, "");
        long stored = prefs.getLong(MOTIVATION_AT_KEY, 0);
        // The reuse branch re-registers the saved time and text when that time is still in the
        // future, its day matches the saved day key, and its hour is between 9 and 21. This keeps
        // repeated rescheduling from picking a new time each call.
        if (!force && stored > now) {
            Calendar storedMoment = Calendar.getInstance();
            storedMoment.setTimeInMillis(stored);
            int storedHour = storedMoment.get(Calendar.HOUR_OF_DAY);
            if (storedDay.equals(formatDay(storedMoment)) && storedHour >= 9 && storedHour <= 21) {
                scheduleAlarm(context, stored, alarmIntent(
                    context,
                    MOTIVATION_ID,
                    prefs.getString(MOTIVATION_TEXT_KEY, MOTIVATION_LINES[0]),
                    ""
                ));
                return;
            }
        }

        // Builds the window from 09:00:00 to 21:00:00 on the target day.
        Calendar start = (Calendar) target.clone();
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        start.set(Calendar.HOUR_OF_DAY, 9);
        start.set(Calendar.MINUTE, 0);
        long startTime = start.getTimeInMillis();
        Calendar end = (Calendar) target.clone();
        end.set(Calendar.HOUR_OF_DAY, 21);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        // Only when the target is today and 09:00 has passed, the start becomes the next whole
        // minute. For example, now 14:10:25 gives (now + 60000) / 60000 * 60000 = 14:11:00.
        if (todayKey.equals(formatDay(Calendar.getInstance())) && startTime <= now) {
            // Move to the next whole minute so the alarm never lands in the past,
            // while still scheduling later inside this daily window.
            startTime = ((now + 60_000L) / 60_000L) * 60_000L;
        }
        // For example, at 21:00:30 the start is 21:01:00, which is past 21:00, so tomorrow is
        // forced. The recursive call ends because tomorrow is never today, so no start shift
        // happens there.
        if (startTime > end.getTimeInMillis()) {
            Log.w(TAG, "No motivation time remains in the selected day; scheduling tomorrow instead.");
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DAY_OF_YEAR, 1);
            scheduleMotivationForDate(context, tomorrow, true);
            return;
        }
        // nextLong excludes the upper bound, so the fire time falls anywhere from the start up to
        // 21:00:59.999. It is not aligned to a minute, which is why the reuse check accepts hour
        // 21.
        long fireAt = ThreadLocalRandom.current().nextLong(
            startTime,
            end.getTimeInMillis() + 60_000L
        );
        Calendar fireMoment = Calendar.getInstance();
        fireMoment.setTimeInMillis(fireAt);
        // Saves the day of the actual fire moment, which is what the reuse check compares later.
        String fireKey = formatDay(fireMoment);

        String message = MOTIVATION_LINES[
            ThreadLocalRandom.current().nextInt(MOTIVATION_LINES.length)
        ];
        // The time and text are saved only when the alarm is accepted, so a failed attempt leaves
        // the previous saved values in place.
        if (!scheduleAlarm(context, fireAt, alarmIntent(context, MOTIVATION_ID, message, ""))) return;
        prefs.edit()
            .putString(MOTIVATION_DAY_KEY, fireKey)
            .putLong(MOTIVATION_AT_KEY, fireAt)
            .putString(MOTIVATION_TEXT_KEY, message)
            .apply();
    }

    /**
     * A new formatter is created on each call because SimpleDateFormat is not thread-safe. The
     * ROOT locale keeps the "yyyy-MM-dd" keys in ASCII digits.
     */
    private static String formatDay(Calendar moment) {
        return new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT)
            .format(moment.getTime());
    }

    /** Schedules a one-time alarm a minute from now to test background alarms. */
    static boolean scheduleTestAlarm(Context context) {
        // Unlike scheduleAlarm, this decides between exact and inexact up front and reports a
        // SecurityException as failure without retrying.
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) {
            Log.e(TAG, "Android AlarmManager is unavailable.");
            return false;
        }
        boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || manager.canScheduleExactAlarms();
        long fireAt = System.currentTimeMillis() + 60_000;
        Calendar moment = Calendar.getInstance();
        moment.setTimeInMillis(fireAt);
        // The timestamp makes the id unique, so the test gets its own data URI and request code
        // and does not replace a real reminder. The time extra is the HH:MM of the fire moment.
        PendingIntent pending = alarmIntent(
            context,
            "alarm-test-" + System.currentTimeMillis(),
            "PriraLor background alarm test",
            String.format(java.util.Locale.ROOT, "%02d:%02d",
                moment.get(Calendar.HOUR_OF_DAY), moment.get(Calendar.MINUTE)),
            true
        );
        try {
            if (exact) {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pending);
            } else {
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pending);
            }
            return true;
        } catch (SecurityException error) {
            Log.e(TAG, "Android rejected the background alarm test.", error);
            return false;
        }
    }

    /**
     * Missing fields become "". A missing or invalid time fails the pattern in scheduleNext, so
     * that entry is skipped.
     */
    private static void scheduleAll(Context context, JSONArray reminders) {
        for (int index = 0; index < reminders.length(); index++) {
            JSONObject reminder = reminders.optJSONObject(index);
            if (reminder != null) {
                scheduleNext(
                    context,
                    reminder.optString("id", ""),
                    reminder.optString("title", ""),
                    reminder.optString("time", "")
                );
            }
        }
    }

    /**
     * Returns false when AlarmManager is missing or the call is refused, and callers use that
     * result to decide whether to save.
     */
    private static boolean scheduleAlarm(Context context, long fireAt, PendingIntent pending) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) {
            Log.e(TAG, "Android AlarmManager is unavailable.");
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pending);
            } else {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pending);
            }
            return true;
        } catch (SecurityException error) {
            Log.e(TAG, "Android rejected the daily motivation alarm.", error);
            return false;
        }
    }

    /**
     * Builds a PendingIntent that matches the scheduled one; the blank extras do not matter
     * because intent matching ignores extras. It cancels both the alarm and the PendingIntent
     * itself.
     */
    private static void cancel(Context context, String id) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = alarmIntent(context, id, "", "");
        if (manager != null) manager.cancel(pending);
        pending.cancel();
    }

    private static PendingIntent alarmIntent(Context context, String id, String title, String time) {
        return alarmIntent(context, id, title, time, false);
    }

    private static PendingIntent alarmIntent(
        Context context,
        String id,
        String title,
        String time,
        boolean oneTimeTest
    ) {
        // The action and component are the same for every alarm, so the encoded id in the data URI
        // is what tells apart the intents of different ids.
        Intent intent = new Intent(context, ReminderReceiver.class)
            .setAction("com.priralor.app.REMINDER")
            .setData(Uri.parse("priralor://reminder/" + Uri.encode(id)))
            .putExtra("reminder_id", id)
            .putExtra("reminder_title", title)
            .putExtra("reminder_time", time)
            .putExtra("reminder_one_time_test", oneTimeTest);
        // The request code is id.hashCode(). FLAG_UPDATE_CURRENT replaces the extras of an
        // existing matching PendingIntent, so the newest title and time are delivered.
        return PendingIntent.getBroadcast(
            context,
            id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }
}
