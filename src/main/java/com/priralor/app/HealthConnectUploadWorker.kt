/*
 * Uploads the queued health readings to Google Drive as background work, one payload at a time, in
 * the order the store returns them. Each outcome is first written to the store as a status code
 * and message, then published. A non-2xx response or an exception ends the run and hands it back
 * to WorkManager to retry. enqueue schedules the worker as named unique work, so a new request
 * joins any run that is still pending instead of running alongside it.
 */
package com.priralor.app

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class HealthConnectUploadWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        val store = HealthSyncDatabase.get(applicationContext)
        val pending = store.pendingUploads()
        // An empty queue ends at once and leaves the sync status untouched.
        if (pending.isEmpty()) return Result.success()

        for (payload in pending) {
            // The date names the payload to the store when it is acknowledged or when a failure is
            // recorded for it.
            val payloadDate = payload.optString("date")
            try {
                val status = HealthConnectDriveSync.upload(payload)
                // No status or an auth error: keep the readings queued until Drive is connected.
                if (status == null || status == 401 || status == 403) {
                    store.updateSyncStatus(
                        "waiting_for_google_sign_in",
                        null,
                        null,
                        "Health readings are saved on this phone. Connect Google Drive to upload them."
                    )
                    HealthConnectSyncStore.publishSyncStatus(applicationContext)
                    // Returns success rather than retry because backoff cannot help before
                    // sign-in; the remaining payloads wait until the worker is enqueued again.
                    return Result.success()
                }
                // Any status outside 2xx, such as 500 or 429, ends this run, so the later payloads
                // are not tried until the retry.
                if (status !in 200..299) {
                    store.recordUploadFailure(payloadDate, "Google Drive returned HTTP $status.")
                    store.updateSyncStatus(
                        "drive_upload_retrying",
                        null,
                        null,
                        "Drive upload failed (HTTP $status); the readings remain queued."
                    )
                    HealthConnectSyncStore.publishSyncStatus(applicationContext)
                    // A retry uses the exponential backoff set in enqueue: about 30 s, then 60 s,
                    // then 120 s, and so on.
                    return Result.retry()
                } else {
                    store.acknowledgeUpload(payloadDate)
                    // Written after each successful payload, so with several queued the status
                    // reads complete between uploads.
                    store.updateSyncStatus("drive_sync_complete", null, System.currentTimeMillis(), null)
                    HealthConnectSyncStore.publishSyncStatus(applicationContext)
                }
            } catch (error: Exception) {
                Log.e(TAG, "Queued health upload failed.", error)
                store.recordUploadFailure(payloadDate, error.message)
                store.updateSyncStatus(
                    "drive_upload_retrying",
                    null,
                    null,
                    error.message ?: "Drive upload failed; the readings remain queued."
                )
                HealthConnectSyncStore.publishSyncStatus(applicationContext)
                return Result.retry()
            }
        }
        // Reached only when every pending payload got a 2xx status.
        return Result.success()
    }
    companion object {
        private const val TAG = "PriraLorHealth"
        private const val UNIQUE_UPLOAD_WORK = "priralor-health-connect-upload"

        @JvmStatic
        fun enqueue(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = OneTimeWorkRequest.Builder(HealthConnectUploadWorker::class.java)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // APPEND_OR_REPLACE queues this request after an unfinished run with the same name, or
            // starts a new chain if that run failed or was cancelled.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                UNIQUE_UPLOAD_WORK, ExistingWorkPolicy.APPEND_OR_REPLACE, request
            )
        }
    }
}
