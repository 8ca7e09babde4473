/*
 * Runs as a WorkManager coroutine job that reads daily health metrics from Health Connect in the
 * background and queues them for upload. Four checks come first: automatic sync is enabled, the
 * SDK is available, at least one read permission is granted, and background read is available and
 * granted. If any check fails, a state is saved in HealthSyncDatabase and published, and the job
 * returns success, so WorkManager does not retry while the user needs to act. Otherwise each
 * affected date is read, queued and marked done, and then HealthConnectUploadWorker is scheduled.
 * An exception records "retrying" and asks WorkManager to retry.
 */
package com.priralor.app

import android.content.Context
import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.time.LocalDate

class HealthConnectSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {
    companion object {
        private const val TAG = "PriraLorHealth"
        /**
         * Sets the full-sync window used when incremental changes are unavailable: 30 covers today
         * and the 29 days before it.
         */
        private const val FULL_SYNC_DAYS = 30L
    }

    override suspend fun doWork(): Result {
        val database = HealthSyncDatabase.get(applicationContext)
        val now = System.currentTimeMillis()
        // Every return path below saves a state and publishes it, so the stored status matches how
        // this run ended.
        database.updateSyncStatus(
            state = "checking_permissions",
            lastAttempt = now
        )
        HealthConnectSyncStore.publishSyncStatus(applicationContext)

        if (!HealthConnectSyncStore.isEnabled(applicationContext)) {
            database.updateSyncStatus("automatic_sync_off")
            HealthConnectSyncStore.publishSyncStatus(applicationContext)
            return Result.success()
        }

        if (HealthConnectBridge.availabilityStatus(applicationContext) !=
            HealthConnectClient.SDK_AVAILABLE
        ) {
            database.updateSyncStatus(
                state = "health_connect_unavailable",
                lastError = "Health Connect is unavailable on this device."
            )
            HealthConnectSyncStore.publishSyncStatus(applicationContext)
            return Result.success()
        }

        return try {
            val granted = HealthConnectBridge.grantedPermissions(applicationContext)
            val permissionStatus = HealthConnectPermissionStatus.toJson(
                applicationContext,
                granted
            )
            // The permission snapshot is stored before the read-permission check, so the recorded
            // grants stay current even when the run stops here.
            database.setPermissionStatus(permissionStatus)
            if (!HealthConnectBridge.hasAnyReadPermission(granted)) {
                database.updateSyncStatus(
                    state = "permissions_required",
                    lastError = "Grant at least one health-data permission in Health Connect."
                )
                HealthConnectSyncStore.publishSyncStatus(applicationContext)
                return Result.success()
            }
            if (
                !HealthConnectBridge.backgroundReadFeatureAvailable(applicationContext) ||
                HealthConnectBridge.backgroundReadPermission() !in granted
            ) {
                database.updateSyncStatus(
                    state = "background_permission_required",
                    lastError = "Allow Health Connect background access to sync while PriraLor is closed."
                )
                HealthConnectSyncStore.publishSyncStatus(applicationContext)
                return Result.success()
            }

            // Without incremental changes, backfill and refresh the whole sync window.
            val changedDates = HealthConnectBridge.pullChanges(
                applicationContext,
                database
            ) ?: run {
                // Runs only when pullChanges returns null: it backfills the window and marks every
                // day in it as changed, from 0 (today) through 29 days ago, as ISO date strings.
                HealthConnectBridge.backfillRecords(
                    applicationContext,
                    database,
                    FULL_SYNC_DAYS
                )
                (0 until FULL_SYNC_DAYS)
                    .map { LocalDate.now().minusDays(it).toString() }
                    .toSet()
            }
            // Today is always added so it refreshes even with no changes, and set union keeps it
            // from appearing twice; ISO yyyy-MM-dd strings sort chronologically, so dates are
            // processed oldest first.
            val datesToUpdate = changedDates + LocalDate.now().toString()
            datesToUpdate.sorted().forEach { date ->
                val metrics = HealthConnectBridge.readToday(
                    applicationContext,
                    date
                ).let { snapshot ->
                    if (date == LocalDate.now().toString()) {
                        // Only today's snapshot is merged with the on-device step counter, while
                        // past days use the Health Connect reading as is.
                        HealthStepCounter.mergeWithHealthConnect(applicationContext, snapshot)
                    } else {
                        snapshot
                    }
                }.let { snapshot ->
                    HealthConnectSyncStore.enqueue(applicationContext, snapshot)
                }
                // The upload queue receives the value returned by enqueue, not the raw snapshot.
                database.queueUpload(metrics)
                if (date == LocalDate.now().toString()) {
                    HealthConnectSyncStore.publishLiveUpdate(applicationContext, metrics)
                }
            }
            database.updateSyncStatus(
                state = "local_sync_complete",
                lastSuccess = System.currentTimeMillis()
            )
            HealthConnectSyncStore.publishSyncStatus(applicationContext)
            // Upload is scheduled only after every date has been queued and the status is marked
            // complete.
            HealthConnectUploadWorker.enqueue(applicationContext)
            Result.success()
        } catch (exception: Exception) {
            Log.e(TAG, "Background Health Connect read failed.", exception)
            database.updateSyncStatus(
                state = "retrying",
                lastError = exception.message ?:
                    "Temporary Health Connect read failure."
            )
            HealthConnectSyncStore.publishSyncStatus(applicationContext)
            // Returning retry lets WorkManager reschedule this job using its backoff policy.
            Result.retry()
        }
    }
}
