/*
 * Checks a server endpoint in the background for the newest Android version and, when its version
 * code is higher than the installed one, posts a notification that opens the APK download URL.
 * schedule enqueues a daily periodic check and an immediate one-time check, both needing a network
 * connection. doWork returns retry on a non-2xx response or any exception, so the 30-second
 * exponential backoff applies. The last version code notified is kept in shared preferences, so
 * each newer version is announced once.
 */
package com.priralor.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

class AndroidUpdateWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        // Declared outside the try so the finally block can disconnect even when a later step
        // throws.
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL("$APP_ORIGIN/api/android/version").openConnection() as HttpURLConnection)
                .apply {
                    requestMethod = "GET"
                    connectTimeout = 15_000
                    readTimeout = 15_000
                    setRequestProperty("Origin", APP_ORIGIN)
                }
            val responseCode = connection.responseCode
            // Any status outside 2xx, such as 503, schedules a retry instead of ending the run.
            if (responseCode !in 200..299) {
                Log.w(TAG, "Android version check returned HTTP $responseCode.")
                return Result.retry()
            }

            val payload = connection.inputStream.use { it.readBytes().decodeToString() }
            val json = JSONObject(payload)
            // A missing or non-numeric versionCode becomes 0, which never exceeds a non-negative
            // installed code, so the run ends without notifying.
            val remoteVersionCode = json.optLong("versionCode", 0L)
            val remoteVersionName = json.optString("versionName", "")
            val installedVersionCode = installedVersionCode()
            // Example: remote 43 with name "2.1" against installed 42 continues, while remote 42
            // or a blank name ends with success.
            if (remoteVersionCode <= installedVersionCode || remoteVersionName.isBlank()) {
                return Result.success()
            }
            // Returns success, not retry, and leaves the stored version unchanged, so a later run
            // can still notify once notifications are allowed.
            if (!notificationsAllowed()) {
                return Result.success()
            }

            // Notify only once per newer remote version.
            val preferences = applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            val lastNotifiedVersion = preferences.getLong(KEY_NOTIFIED_VERSION, 0L)
            // Example: stored 42 with remote 43 posts and stores 43, and the next run with remote
            // 43 skips. The value is stored only after posting, so if posting throws, nothing is
            // recorded and a retry follows.
            if (remoteVersionCode > lastNotifiedVersion) {
                postUpdateNotification(remoteVersionName)
                preferences.edit().putLong(KEY_NOTIFIED_VERSION, remoteVersionCode).apply()
            }
            Result.success()
        } catch (exception: Exception) {
            Log.e(TAG, "Could not check for PriraLor Android updates.", exception)
            Result.retry()
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * On API 28 and later the long version code is read; older releases only expose the int field.
     */
    private fun installedVersionCode(): Long {
        val packageInfo = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
    }

    /**
     * Notifications must be enabled for the app, and on API 33 and later the POST_NOTIFICATIONS
     * runtime permission must also be granted.
     */
    private fun notificationsAllowed(): Boolean =
        NotificationManagerCompat.from(applicationContext).areNotificationsEnabled() &&
            (
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    applicationContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED
                )

    private fun postUpdateNotification(versionName: String) {
        val notificationManager = applicationContext.getSystemService(NotificationManager::class.java)
        // The channel is created on every post; re-creating an existing channel id only updates
        // its name and description.
        notificationManager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                applicationContext.getString(R.string.app_update_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = applicationContext.getString(R.string.app_update_channel_description)
            },
        )
        // Using NOTIFICATION_ID as the request code with FLAG_UPDATE_CURRENT makes each post reuse
        // and refresh the same immutable PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            NOTIFICATION_ID,
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("$APP_ORIGIN/priralor-android-fresh.apk"),
            ),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(applicationContext.getString(R.string.app_update_title))
            .setContentText(applicationContext.getString(R.string.app_update_text, versionName))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // The fixed id replaces any earlier update notification instead of adding another.
        NotificationManagerCompat.from(applicationContext).notify(NOTIFICATION_ID, notification)
    }

    companion object {
        private const val TAG = "PriraLorUpdate"
        private const val APP_ORIGIN = "https://priralor.example"
        private const val CHANNEL_ID = "priralor-app-updates"
        private const val NOTIFICATION_ID = 1601
        private const val PREFERENCES = "priralor_app_updates"
        private const val KEY_NOTIFIED_VERSION = "last_notified_version"

        @JvmStatic
        fun schedule(context: Context) {
            val applicationContext = context.applicationContext
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val workManager = WorkManager.getInstance(applicationContext)
            // KEEP leaves an existing periodic schedule in place, so calling schedule on every
            // launch does not restart the 24-hour period.
            workManager.enqueueUniquePeriodicWork(
                "priralor-android-update-check",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(AndroidUpdateWorker::class.java, 24, TimeUnit.HOURS)
                    .setConstraints(constraints)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .build(),
            )
            // KEEP ignores this request only while an earlier one-time check with the same name is
            // still pending or running; after it finishes, a new call enqueues another check.
            workManager.enqueueUniqueWork(
                "priralor-android-update-check-now",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequest.Builder(AndroidUpdateWorker::class.java)
                    .setConstraints(constraints)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .build(),
            )
        }
    }
}
