/*
 * Registers a background sync worker with WorkManager, but only when the enabled flag in
 * HealthConnectSyncStore is set. Periodic and one-shot requests use two unique work names built
 * from one constant, so cancel can remove both.
 */
package com.priralor.app

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object HealthConnectSyncScheduler {
    private const val UNIQUE_WORK_NAME = "priralor-health-connect-sync"

    @JvmStatic
    fun scheduleIfAllowed(context: Context) {
        val appContext = context.applicationContext
        // Returns before anything is enqueued or any status is written, so the periodic job exists
        // only after sync has been switched on.
        if (!HealthConnectSyncStore.isEnabled(appContext)) {
            return
        }
        // Runs every 15 minutes, which is the shortest interval WorkManager allows for periodic
        // work. Retries start after 30 seconds and the delay doubles on each attempt.
        val request = PeriodicWorkRequestBuilder<HealthConnectSyncWorker>(
            15,
            TimeUnit.MINUTES
        )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // KEEP leaves an existing job with this name alone, so repeated calls neither reset its
        // timing nor add a second job.
        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
            UNIQUE_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
        // The status is written even when KEEP kept an older job.
        HealthSyncDatabase.get(appContext).updateSyncStatus("scheduled")
    }

    @JvmStatic
    fun syncNow(context: Context) {
        // Unlike scheduleIfAllowed, this does not check the enabled flag.
        val request = OneTimeWorkRequestBuilder<HealthConnectSyncWorker>()
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // The "-now" suffix keeps this run apart from the periodic job. KEEP ignores a new request
        // while one with this name is still pending or running.
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            "$UNIQUE_WORK_NAME-now",
            ExistingWorkPolicy.KEEP,
            request
        )
    }

    @JvmStatic
    fun cancel(context: Context) {
        val manager = WorkManager.getInstance(context.applicationContext)
        // The enabled flag is left as it is, so a later scheduleIfAllowed call re-registers the
        // job if the flag is still true.
        manager.cancelUniqueWork(UNIQUE_WORK_NAME)
        manager.cancelUniqueWork("$UNIQUE_WORK_NAME-now")
    }
}
