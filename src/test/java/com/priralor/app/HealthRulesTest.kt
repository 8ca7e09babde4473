/*
 * Tests the rules behind the health code. It covers step counting from sensor totals, how many
 * days the sync store and the database keep, and how a day's sleep and active minutes are merged.
 * It also covers when the changes token starts over and how the upload worker reacts to sign-in
 * state and server answers. Record times are built in the system zone with at, so each record
 * lands on the intended local day. AppTest closes the shared database after every test.
 */
package com.priralor.app

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Metadata
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The rules the health jobs rest on. */
class HealthRulesTest : AppTest() {
    private val zone = ZoneId.systemDefault()
    private val yesterday = LocalDate.now().minusDays(1)
    /**
     * Converts a local date and clock time in the system zone into an instant.
     */
    private fun at(date: LocalDate, time: String): Instant = date.atTime(LocalTime.parse(time)).atZone(zone).toInstant()

    @Test
    fun stepCounterSetsABaselineSurvivesARebootAndStartsEachDayAtZero() {
        // The first reading only sets the baseline, giving 0, and 12,400 gives 400. A reading of
        // 30 is below the baseline, as after a reboot, so the total holds at 400 and 30 becomes
        // the new base. 50 then adds 20, for 420.
        assertEquals(0, HealthStepCounter.recordSensorCount(app, 12_000))
        assertEquals(400, HealthStepCounter.recordSensorCount(app, 12_400))
        assertEquals(400, HealthStepCounter.recordSensorCount(app, 30))
        assertEquals(420, HealthStepCounter.recordSensorCount(app, 50))
        // Seeding can raise today's total to Health Connect's figure but never lower it: 5,000 and
        // then 4,000 leaves 5,000. The next sensor reading of 60 adds the 10 steps over the
        // previous 50.
        assertEquals(5_000, HealthStepCounter.seedFromHealthConnect(app, 5_000))
        assertEquals(5_000, HealthStepCounter.seedFromHealthConnect(app, 4_000))
        assertEquals(5_010, HealthStepCounter.recordSensorCount(app, 60))
        // Merging with Health Connect's smaller figure of 10 keeps the local 5,010.
        assertEquals(5_010, HealthStepCounter.mergeWithHealthConnect(app, JSONObject().put("steps", 10)).getLong("steps"))

        // Backdating tracked_date moves the stored total to yesterday. Today therefore reads zero,
        // and the next reading, 70, only sets a new baseline.
        app.getSharedPreferences("health_connect_step_sensor", Context.MODE_PRIVATE).edit()
            .putString("tracked_date", yesterday.toString()).apply()
        assertEquals(0, HealthStepCounter.todaySteps(app))
        assertEquals(0, HealthStepCounter.recordSensorCount(app, 70))
        // A null Health Connect figure merges to the local zero.
        assertEquals(0, HealthStepCounter.mergeWithHealthConnect(app, JSONObject().put("steps", JSONObject.NULL)).getLong("steps"))
    }

    @Test
    fun syncStoreKeepsFourteenDatesAndAcknowledgesOnlyTheMatchingResult() {
        // Fifteen days are queued, oldest first. Only fourteen are kept, and the oldest survivor
        // is fourteen days back, so the fifteen-day-old entry is the one dropped.
        for (day in 15 downTo 1) HealthConnectSyncStore.enqueue(app, JSONObject().put("date", LocalDate.now().minusDays(day.toLong()).toString()))
        val pending = HealthConnectSyncStore.pendingResults(app)
        assertEquals(14, pending.length())
        assertEquals(LocalDate.now().minusDays(14).toString(), pending.getJSONObject(0).getString("date"))

        val kept = pending.getJSONObject(13)
        // Acknowledging needs the exact syncedAt value: one less leaves the entry in place, and
        // the matching value removes it.
        HealthConnectSyncStore.acknowledge(app, kept.getString("date"), (kept.getLong("syncedAt") - 1).toString())
        assertEquals(14, HealthConnectSyncStore.pendingResults(app).length())
        HealthConnectSyncStore.acknowledge(app, kept.getString("date"), kept.getLong("syncedAt").toString())
        assertEquals(13, HealthConnectSyncStore.pendingResults(app).length())
    }

    @Test
    fun databaseKeepsSixtyDatesAndTellsTheDayOfADeletedRecord() {
        val database = HealthSyncDatabase.get(app)
        // Sixty-one days are queued and sixty are kept. The dropped 61-day-old date has no stored
        // health data either.
        for (day in 61 downTo 1) database.queueUpload(JSONObject().put("date", LocalDate.now().minusDays(day.toLong()).toString()))
        assertEquals(60, database.pendingUploadCount())
        assertEquals(LocalDate.now().minusDays(60).toString(), database.pendingUploads().first().getString("date"))
        assertNull(database.healthData(LocalDate.now().minusDays(61).toString()))

        // The record runs from 23:30 UTC with an offset of +02:00, which is 01:30 local on the
        // next day. Its date is that local day, and deleting it by metadata id returns the date
        // once and null afterwards.
        val lateNight = StepsRecord(Instant.parse("2026-03-01T23:30:00Z"), ZoneOffset.ofHours(2),
            Instant.parse("2026-03-01T23:45:00Z"), ZoneOffset.ofHours(2), 10, Metadata("late"))
        assertEquals("2026-03-02", database.upsertRecord(lateNight))
        assertEquals("2026-03-02", database.deleteRecord("late"))
        assertNull(database.deleteRecord("late"))

        // A later success keeps the earlier attempt time, sets the success time and drops the
        // stored error.
        database.updateSyncStatus("failed", lastAttempt = 5L, lastError = "offline")
        database.updateSyncStatus("local_sync_complete", lastSuccess = 9L)
        val status = database.syncStatus()
        assertEquals(5L, status.getLong("lastAttemptedAt"))
        assertEquals(9L, status.getLong("lastSuccessfulAt"))
        assertTrue(!status.has("error"))
    }

    @Test
    fun aDayReadMergesOverlappingSleepAndRoundsActiveMinutes() = runBlocking {
        // Only sleep and exercise are granted, so steps and calories are expected to read as null.
        shadowOf(app).grantPermissions("android.permission.health.READ_SLEEP", "android.permission.health.READ_EXERCISE")
        // Two sleeps overlap, 22:00 the night before to 06:00 and 05:00 to 07:00, and merge into
        // nine hours. The sleep that ends on the following day adds nothing to this day. The
        // exercises overlap from 10:00 to 10:44:30, which is 44.5 minutes, rounded to 45.
        HealthConnectClient.getOrCreate(app).insertRecords(listOf(
            SleepSessionRecord(at(yesterday.minusDays(1), "22:00"), null, at(yesterday, "06:00"), null),
            SleepSessionRecord(at(yesterday, "05:00"), null, at(yesterday, "07:00"), null),
            SleepSessionRecord(at(yesterday, "23:00"), null, at(LocalDate.now(), "06:00"), null),
            ExerciseSessionRecord(at(yesterday, "10:00"), null, at(yesterday, "10:20"), null),
            ExerciseSessionRecord(at(yesterday, "10:10"), null, at(yesterday, "10:44:30"), null)
        ))
        val day = HealthConnectBridge.readToday(app, yesterday.toString())
        assertEquals(9.0, day.getDouble("sleep"), 0.0001)
        assertEquals(45, day.getLong("active"))
        assertTrue(day.isNull("steps"))
        assertTrue(day.isNull("activeCalories"))
    }

    @Test
    fun pullChangesStartsOverWhenTheTypesChangeOrTheTokenExpired() = runBlocking {
        val database = HealthSyncDatabase.get(app)
        shadowOf(app).grantPermissions("android.permission.health.READ_STEPS")
        // The first pull only issues a token, so it returns null rather than a set of changed
        // dates.
        assertNull(HealthConnectBridge.pullChanges(app, database))
        val stepsToken = database.lastChangesToken()
        HealthConnectClient.getOrCreate(app).insertRecords(listOf(
            StepsRecord(at(yesterday, "09:00"), null, at(yesterday, "09:30"), null, 300)))
        // A record inserted after the token is reported by its local date. A second pull with
        // nothing new returns an empty set.
        assertEquals(setOf(yesterday.toString()), HealthConnectBridge.pullChanges(app, database))
        assertEquals(emptySet<String>(), HealthConnectBridge.pullChanges(app, database))

        shadowOf(app).grantPermissions("android.permission.health.READ_SLEEP")
        // Granting sleep changes the readable types recorded with the token, so the token is
        // replaced and the pull starts over with null.
        assertNull(HealthConnectBridge.pullChanges(app, database))
        assertNotEquals(stepsToken, database.lastChangesToken())
        assertTrue(database.lastChangesRecordTypes()!!.contains("SleepSessionRecord"))

        // A token issued at the epoch is long past its 30 days.
        val (position, _, types) = database.lastChangesToken()!!.split("|")
        database.saveChangesToken("$position|0|$types")
        // The expired token is replaced and the pull returns null; the next pull then finds
        // nothing new.
        assertNull(HealthConnectBridge.pullChanges(app, database))
        assertEquals(emptySet<String>(), HealthConnectBridge.pullChanges(app, database))
    }

    /**
     * The empty body makes siteAnswers send headers only.
     */
    private fun uploadAnswer(status: Int) = siteAnswers("/api/auth/health-sync", status, "")

    /** Runs one upload as WorkManager would, while the main loop serves the cookie reads. */
    private fun upload(): ListenableWorker.Result {
        // startWork returns a future, and waitUntil idles the main loop until that future
        // completes.
        val result = TestListenableWorkerBuilder.from(app, HealthConnectUploadWorker::class.java).build().startWork()
        waitUntil { result.isDone }
        return result.get()
    }

    @Test
    fun uploadWaitsForSignInRetriesServerErrorsAndAcknowledgesSuccess() {
        val database = HealthSyncDatabase.get(app)
        database.queueUpload(JSONObject().put("date", yesterday.toString()).put("steps", 1))

        // With no session, the worker reports success without uploading and leaves the day queued.
        assertEquals(ListenableWorker.Result.success(), upload())
        assertEquals("waiting_for_google_sign_in", database.syncStatus().getString("status"))
        assertEquals(1, database.pendingUploadCount())

        signedInAccount("rules-${System.nanoTime()}@example.com")
        try {
            // A 503 asks WorkManager to retry. A 403 ends the run as success but reports waiting
            // for sign-in. A 204 completes the upload and empties the queue.
            uploadAnswer(503)
            assertEquals(ListenableWorker.Result.retry(), upload())
            assertEquals("drive_upload_retrying", database.syncStatus().getString("status"))
            uploadAnswer(403)
            assertEquals(ListenableWorker.Result.success(), upload())
            assertEquals("waiting_for_google_sign_in", database.syncStatus().getString("status"))
            uploadAnswer(204)
            assertEquals(ListenableWorker.Result.success(), upload())
            assertEquals(0, database.pendingUploadCount())
        } finally {
            // Status 0 restores the site's own answer, even after a failed assertion.
            uploadAnswer(0)
        }
    }
}
