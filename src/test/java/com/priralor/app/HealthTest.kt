/*
 * Exercises the app's Health Connect path under Robolectric. Records are inserted into the Health
 * Connect client, the page asks for a day's data through the bridge, and the test answers each
 * permission screen in turn before checking what reaches the page and the sync store. Other tests
 * drive the WorkManager sync and upload jobs through the test driver, read the results back from
 * HealthSyncDatabase, and start the foreground monitoring service to check its step notification.
 * Each test starts with the Health Connect package installed, and one removes it to reach the
 * install prompt.
 */
package com.priralor.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Metadata
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.units.Energy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** Health Connect from the page, the background sync and upload workers, and monitoring. */
class HealthTest : AppTest() {
    /**
     * Record times and the day constants share the system default zone, so a record placed at
     * 10:00 on a date falls inside that local date.
     */
    private val zone = ZoneId.systemDefault()
    private val today = LocalDate.now()
    private val yesterday = today.minusDays(1)
    /**
     * Offered as the answer to the first permission screen; answer grants only those the screen
     * asked for.
     */
    private val reads = arrayOf(
        "android.permission.health.READ_STEPS",
        "android.permission.health.READ_SLEEP",
        "android.permission.health.READ_EXERCISE",
        "android.permission.health.READ_ACTIVE_CALORIES_BURNED"
    )
    /**
     * Answered on its own as the second screen of the chain, and read back as the background
     * permission in the sync status.
     */
    private val background = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"

    /**
     * Turns a local clock time on a date into an Instant. For example, yesterday at 17:00 and
     * 17:30 bound the 30-minute exercise session.
     */
    private fun at(date: LocalDate, time: String): Instant = date.atTime(java.time.LocalTime.parse(time)).atZone(zone).toInstant()

    private fun client() = HealthConnectClient.getOrCreate(app)

    /**
     * Adds one hour of steps, 10:00 to 11:00. Its record id defaults to steps-<date>, which the
     * background-sync test deletes by. That test passes its own id for a second record on the same
     * day so both records count.
     */
    private fun steps(date: LocalDate, count: Long, id: String = "steps-$date") =
        StepsRecord(at(date, "10:00"), null, at(date, "11:00"), null, count, Metadata(id))

    @Before
    fun installHealthConnect() {
        // The installed package lets the availability check report Health Connect as present; the
        // date-and-install test deletes it to reach the install prompt.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.apps.healthdata" })
    }

    /** Answers the launcher's last request as Health Connect or Android would, granting those of [offered] it asked for. */
    private fun answer(activity: MainActivity, vararg offered: String) {
        // Takes the last activity started for a result; the assertion fails if the app opened
        // none.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertNotNull("a permission screen was opened", request)
        // Health Connect screens carry their request under their own extra. Otherwise the request
        // is Android's runtime permission intent, whose list of names must be present.
        val asked = request.intent.getStringArrayExtra(PermissionController.EXTRA_REQUEST_PERMISSIONS)
            ?: request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // Only the intersection is granted, so offering more than a screen asked for grants
        // nothing extra.
        val granted = offered.filter { it in asked }.toTypedArray()
        shadowOf(app).grantPermissions(*granted)
        // The two kinds of screen answer differently: Health Connect returns the granted list,
        // while Android returns parallel arrays of names and results.
        if (request.intent.action == PermissionController.ACTION_REQUEST_PERMISSIONS) {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                Intent().putExtra(PermissionController.EXTRA_GRANTED_PERMISSIONS, granted))
        } else {
            // Android's runtime-permission answer comes back under its own result prefix.
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, granted)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(granted.size) { PackageManager.PERMISSION_GRANTED }))
        }
        // Idling lets the app handle the result and open the next screen of the chain before the
        // next answer call looks for it.
        idle()
    }

    /**
     * Finds the queued result for a date by its ISO string, or returns null when none is pending,
     * as after acknowledgement.
     */
    private fun pending(date: LocalDate): JSONObject? {
        val results = HealthConnectSyncStore.pendingResults(app)
        return (0 until results.length()).map(results::getJSONObject).firstOrNull { it.getString("date") == date.toString() }
    }

    @Test
    fun pageRequestRunsThePermissionChainReadsTheDayAndDeliversIt() {
        // Yesterday gets 4200 steps, a sleep from 23:00 the night before to 06:30 (7.5 hours), and
        // a 17:00–17:30 exercise with 180 kcal. The delivered result must report the exercise as
        // 30 active minutes.
        runBlocking {
            client().insertRecords(listOf(
                steps(yesterday, 4200),
                SleepSessionRecord(at(yesterday.minusDays(1), "23:00"), null, at(yesterday, "06:30"), null),
                ExerciseSessionRecord(at(yesterday, "17:00"), null, at(yesterday, "17:30"), null),
                ActiveCaloriesBurnedRecord(at(yesterday, "17:00"), null, at(yesterday, "17:30"), null, Energy.kilocalories(180.0))
            ))
        }
        // Today's count is expected to be the difference between the two sensor readings: 15,000 −
        // 10,000 = 5,000.
        HealthStepCounter.recordSensorCount(app, 10_000)
        HealthStepCounter.recordSensorCount(app, 15_000)
        val activity = launch().get()
        val bridge = bridge(activity)
        assertEquals(true, JSONObject(bridge.checkHealthConnectAvailability()).getBoolean("available"))

        // The request is expected to open four screens in this order: health reads, background
        // reading, notifications, then activity recognition.
        bridge.requestHealthData(yesterday.toString())
        idle()
        answer(activity, *reads)
        answer(activity, background)
        answer(activity, Manifest.permission.POST_NOTIFICATIONS)
        answer(activity, Manifest.permission.ACTIVITY_RECOGNITION)

        // Delivery to the page is awaited before the stored pending copy is checked.
        waitForPage("__priraLorUpdateHealthData")
        val delivered = pending(yesterday)!!
        assertEquals(4200, delivered.getLong("steps"))
        assertEquals(7.5, delivered.getDouble("sleep"), 0.001)
        assertEquals(30, delivered.getLong("active"))
        assertEquals(180.0, delivered.getDouble("activeCalories"), 0.001)
        assertEquals(5000, HealthStepCounter.todaySteps(app))
        assertTrue(pageGot("Always-on monitoring started."))
        // After activity recognition is granted, monitoring is announced to the page and the
        // foreground service is started.
        assertEquals(HealthConnectForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        val status = JSONObject(bridge.healthSyncStatus)
        assertTrue(status.getBoolean("automaticSyncEnabled"))
        assertTrue(status.getJSONObject("permissions").getBoolean("background"))
        assertTrue(bridge.isHealthSyncEnabled)
        // With automatic sync on, the latest data moves on to today's date without another page
        // request.
        waitUntil { JSONObject(bridge.latestHealthData).optString("date") == today.toString() }

        // Acknowledging with the delivered result's date and syncedAt stamp removes it from the
        // pending list.
        bridge.acknowledgeHealthData(delivered.getString("date"), delivered.getString("syncedAt"))
        assertNull(pending(yesterday))

        // Turning sync off is reported to the page and shows in isHealthSyncEnabled.
        bridge.startAutomaticHealthSync(false)
        idle()
        assertFalse(bridge.isHealthSyncEnabled)
        assertTrue(pageGot("Automatic Health Connect sync is off."))
    }

    @Test
    fun pageRequestChecksTheDateAndHealthConnectFirst() {
        val activity = launch().get()
        // A date not in yyyy-MM-dd form is rejected before any permission screen opens.
        bridge(activity).requestHealthData("17/12/2026")
        idle()
        assertTrue(pageGot("PriraLor could not read today's date."))
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        // With the package gone, a sync request sends the user to the store listing for Health
        // Connect instead.
        shadowOf(app.packageManager).deletePackage("com.google.android.apps.healthdata")
        bridge(activity).syncHealthDataNow()
        idle()
        assertTrue(pageGot("Install or update Health Connect"))
        assertEquals("market://details?id=com.google.android.apps.healthdata", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun grantsAreCheckedAndStoredForTheStatus() {
        // Only the steps permission is granted before launch. The check stores each permission
        // separately, so sleep and background stay false.
        shadowOf(app).grantPermissions(reads[0])
        val activity = launch().get()
        bridge(activity).checkHealthPermissions()
        idle()
        val permissions = JSONObject(bridge(activity).healthSyncStatus).getJSONObject("permissions")
        assertTrue(permissions.getBoolean("steps"))
        assertFalse(permissions.getBoolean("sleep"))
        assertFalse(permissions.getBoolean("background"))
    }

    /**
     * Returns the last entry for a unique work name; last() throws if nothing was ever enqueued
     * under it.
     */
    private fun uniqueWork(name: String): WorkInfo = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().last()

    @Test
    fun backgroundSyncBackfillsThenPullsChangesAndQueuesTheUpload() {
        // The permissions and the enabled flag are set directly, so the workers run without the
        // page's permission chain.
        shadowOf(app).grantPermissions(*reads, background)
        HealthConnectSyncStore.setEnabled(app, true)
        runBlocking { client().insertRecords(listOf(steps(yesterday, 3000), steps(today.minusDays(3), 800))) }

        // The one-off run is expected to queue 30 days for upload and enqueue the upload job,
        // although only yesterday and three days ago hold records.
        HealthConnectSyncScheduler.syncNow(app)
        assertEquals(WorkInfo.State.SUCCEEDED, finish(uniqueWork("priralor-health-connect-sync-now").id))
        val database = HealthSyncDatabase.get(app)
        assertEquals(30, database.pendingUploadCount())
        assertEquals(3000, database.healthData(yesterday.toString())!!.getLong("steps"))
        assertEquals("local_sync_complete", database.syncStatus().getString("status"))
        assertTrue(database.permissionStatus().getBoolean("steps"))
        assertNotNull(uniqueWork("priralor-health-connect-upload"))

        // The periodic run must pick up these two changes: yesterday becomes 3000 + 500 = 3500
        // steps, and the deleted day's steps become null.
        runBlocking {
            client().insertRecords(listOf(steps(yesterday, 500, "later")))
            client().deleteRecords(StepsRecord::class, listOf("steps-${today.minusDays(3)}"), emptyList())
        }
        HealthConnectSyncScheduler.scheduleIfAllowed(app)
        val periodic = uniqueWork("priralor-health-connect-sync")
        // Marking the period delay met lets the test driver start the periodic sync; waitUntil
        // then polls until the database shows both changes.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(periodic.id)
        waitUntil { database.healthData(yesterday.toString())!!.getLong("steps") == 3500L }
        waitUntil { database.healthData(today.minusDays(3).toString())!!.isNull("steps") }
    }

    @Test
    fun uploadSendsQueuedDaysWithTheSessionCookie() {
        // A unique address per run keeps the upload lookup by email to this run's data.
        val email = signedInAccount("health-${System.nanoTime()}@example.com")
        val database = HealthSyncDatabase.get(app)
        // The upload consists of one queued day with 1234 steps.
        database.queueUpload(JSONObject().put("date", yesterday.toString()).put("steps", 1234))

        HealthConnectUploadWorker.enqueue(app)
        val upload = uniqueWork("priralor-health-connect-upload")
        // The test driver marks the job's constraints met so it can run without waiting on them.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(upload.id)
        assertEquals(WorkInfo.State.SUCCEEDED, finish(upload.id))
        // Together, the server copy, the emptied queue and the drive_sync_complete status show the
        // upload finished.
        assertEquals(1234, site().healthUploads(email)[yesterday.toString()]!!.getLong("steps"))
        assertEquals(0, database.pendingUploadCount())
        assertEquals("drive_sync_complete", database.syncStatus().getString("status"))
    }

    @Test
    fun monitoringServiceShowsStepsCountedFromTheSensor() {
        // A step-counter sensor is registered so the service has one to listen to.
        val sensors = app.getSystemService(SensorManager::class.java)
        val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        shadowOf(sensors).addSensor(counter)
        HealthConnectForegroundService.start(app)
        // The service is built from the intent that start() sent. Starting it shows the foreground
        // notification, first at 0 steps.
        val service = Robolectric.buildService(HealthConnectForegroundService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        assertEquals("0 steps today", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))

        // The count shown is expected to be measured from the first reading: 10,042 − 10,000 = 42
        // steps, updated in notification 1701.
        for (count in floatArrayOf(10_000f, 10_042f)) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, floatArrayOf(count)).build())
        }
        val shown = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).getNotification(1701)
        assertEquals("42 steps today", shown.extras.getString("android.title"))
        // The text line carries the sync state after a Health sync: prefix.
        assertTrue("${shown.extras.getCharSequence("android.text")}".startsWith("Health sync: "))
    }
}
