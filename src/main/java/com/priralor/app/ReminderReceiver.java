/*
 * Handles two kinds of broadcast, and the intent's action decides the path. A dismissal is handled
 * first and only clears the unread mark. Anything that is not the reminder action, or that lacks
 * an id or title, is dropped. A reminder alarm is posted through showNotification, then marked
 * unread, and then ReminderScheduler arms the next one. showNotification builds an open intent and
 * a delete intent, both keyed on the id's hash, and the delete intent carries the id and time back
 * to this receiver.
 */
package com.priralor.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Receives the alarms that ReminderScheduler arms. A reminder posts its notification, is marked
 * unread and arms the same time tomorrow; the daily motivation posts its line and picks a time for
 * the next day; the one-time alarm test only posts. Dismissing a notification clears its unread
 * mark.
 */
public final class ReminderReceiver extends BroadcastReceiver {
    private static final String ACTION_REMINDER = "com.priralor.app.REMINDER";
    private static final String ACTION_DISMISSED = "com.priralor.app.REMINDER_DISMISSED";
    private static final String CHANNEL_ID = "priralor-reminders";
    private static final String TAG = "PriraLorReminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        // id and time are read before the action is checked because the dismissal path needs them
        // too; they are passed on as received, possibly null.
        String id = intent.getStringExtra("reminder_id");
        String title = intent.getStringExtra("reminder_title");
        String time = intent.getStringExtra("reminder_time");
        if (ACTION_DISMISSED.equals(intent.getAction())) {
            ReminderScheduler.dismissUnread(context, id, time);
            return;
        }
        // A dismissal carries no title, so it must be handled above; otherwise this check would
        // drop it.
        if (!ACTION_REMINDER.equals(intent.getAction()) || id == null || title == null) return;
        // The test alarm returns before markUnread and scheduling, so it leaves no unread mark and
        // arms no later alarm.
        if (intent.getBooleanExtra("reminder_one_time_test", false)) {
            showNotification(context, id, title, time, false, "PriraLor alarm test");
            return;
        }
        boolean motivation = ReminderScheduler.isMotivation(id);
        showNotification(context, id, title, time, motivation, motivation ? "PriraLor motivation" : "PriraLor reminder");
        ReminderScheduler.markUnread(context, id, time);
        if (motivation) {
            // Motivation chooses its own next time, so this alarm's title and time are not passed
            // on.
            ReminderScheduler.scheduleNextMotivation(context);
        } else {
            ReminderScheduler.scheduleNext(context, id, title, time);
        }
    }

    /**
     * Posts one notification per id, headed by heading with the reminder's title as its text.
     * Tapping opens MainActivity; dismissing tells this receiver. A motivation line is shown in
     * full.
     */
    static void showNotification(
        Context context,
        String id,
        String title,
        String time,
        boolean motivation,
        String heading
    ) {
        // The channel is created on every post, so notifications can be shown even if nothing else
        // created it first.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, "Reminders", NotificationManager.IMPORTANCE_HIGH
            ));
        }
        // The data URI makes each id's dismiss intent distinct under Intent.filterEquals. Two ids
        // can share a hashCode, and with the request code alone one PendingIntent would replace
        // the other's extras.
        Uri data = Uri.parse("priralor://reminder/" + Uri.encode(id));
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent, and
        // FLAG_IMMUTABLE prevents whoever receives it from changing its contents.
        PendingIntent open = PendingIntent.getActivity(
            context,
            id.hashCode(),
            new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        PendingIntent dismissed = PendingIntent.getBroadcast(
            context,
            id.hashCode(),
            new Intent(context, ReminderReceiver.class)
                .setAction(ACTION_DISMISSED)
                .setData(data)
                .putExtra("reminder_id", id)
                .putExtra("reminder_time", time),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(heading)
            .setContentText(title)
            .setContentIntent(open)
            .setDeleteIntent(dismissed)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH);
        // With BigTextStyle, the expanded notification shows the whole line rather than a single
        // truncated row.
        if (motivation) builder.setStyle(new NotificationCompat.BigTextStyle().bigText(title));
        try {
            // Using the id's hash as the notification id means a reminder that fires again
            // replaces its earlier notification instead of stacking a second one.
            NotificationManagerCompat.from(context).notify(id.hashCode(), builder.build());
        } catch (SecurityException error) {
            Log.w(TAG, "Notifications are not allowed; the reminder was not shown.", error);
        }
    }
}
