/*
 * Wraps the Health Connect client for the app: it builds permission sets, checks availability,
 * syncs changes into a HealthSyncDatabase, backfills records and summarises one day as JSON.
 * pullChanges keeps a changes token and a key for the record types in the database. Its first
 * call, or a call after the granted types change, only stores a new token. Later calls apply
 * upserts and deletions and report the dates they touched. The ComponentActivity overloads run the
 * suspend work in the activity's lifecycleScope and pass either a result or an error message to a
 * BiConsumer.
 */
package com.priralor.app

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.changes.DeletionChange
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.function.BiConsumer

object HealthConnectBridge {
  private const val PROVIDER_PACKAGE_NAME = "com.google.android.apps.healthdata"
  /**
   * Page size for backfill reads; readAllRecords keeps requesting pages until no page token is
   * returned.
   */
  private const val RECORD_PAGE_SIZE = 1_000
  /**
   * Caps how many change pages one pullChanges call applies; the saved token lets the next call
   * resume where this one stopped.
   */
  private const val MAX_CHANGE_PAGES = 100

    @JvmStatic
    fun permissionContract(): ActivityResultContract<Set<String>, Set<String>> {
        return PermissionController.createRequestPermissionResultContract()
    }

    @JvmStatic
    fun requiredPermissions(): Set<String> = setOf(
        permissionForSteps(),
        permissionForSleep()
    )

    @JvmStatic
    fun permissionsToRequest(): Set<String> =
        requiredPermissions() + setOf(permissionForActiveCalories(), permissionForExercise())

    @JvmStatic
    fun hasAnyReadPermission(granted: Set<String>): Boolean =
        permissionsToRequest().any { it in granted } || permissionForExercise() in granted

    /**
     * Decides which types the changes token covers and so also the key stored beside it; a type
     * with no granted permission is left out.
     */
    private fun recordTypesForPermissions(granted: Set<String>): Set<kotlin.reflect.KClass<out Record>> = buildSet {
      if (permissionForSteps() in granted) add(StepsRecord::class)
      if (permissionForSleep() in granted) add(SleepSessionRecord::class)
      if (permissionForExercise() in granted) add(ExerciseSessionRecord::class)
      if (permissionForActiveCalories() in granted) add(ActiveCaloriesBurnedRecord::class)
    }

    /**
     * Returns null for any other record class, which makes permissionGrantedFor false for it.
     */
    private fun permissionForRecordType(recordType: kotlin.reflect.KClass<out Record>): String? = when (recordType) {
      StepsRecord::class -> permissionForSteps()
      SleepSessionRecord::class -> permissionForSleep()
      ExerciseSessionRecord::class -> permissionForExercise()
      ActiveCaloriesBurnedRecord::class -> permissionForActiveCalories()
      else -> null
    }

    private fun permissionGrantedFor(granted: Set<String>, recordType: kotlin.reflect.KClass<out Record>): Boolean =
      permissionForRecordType(recordType)?.let { it in granted } == true

    @JvmStatic
    fun permissionForSteps(): String = HealthPermission.getReadPermission(StepsRecord::class)

    @JvmStatic
    fun permissionForSleep(): String = HealthPermission.getReadPermission(SleepSessionRecord::class)

    @JvmStatic
    fun permissionForExercise(): String = HealthPermission.getReadPermission(ExerciseSessionRecord::class)

    @JvmStatic
    fun permissionForActiveCalories(): String = HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class)

    @JvmStatic
    fun backgroundReadPermission(): String = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"

    @JvmStatic
    fun backgroundReadFeatureAvailable(context: Context): Boolean {
      val client = HealthConnectClient.getOrCreate(context)
      // Any status other than available, including unavailable or unknown, gives false.
      return client.features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND) ==
        HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
    }

    @JvmStatic
  suspend fun grantedPermissions(context: Context): Set<String> {
        val client = HealthConnectClient.getOrCreate(context)
        return client.permissionController.getGrantedPermissions()
    }

    @JvmStatic
    suspend fun pullChanges(context: Context, database: HealthSyncDatabase): Set<String>? {
      val client = HealthConnectClient.getOrCreate(context)
      val granted = grantedPermissions(context)
      val recordTypes = recordTypesForPermissions(granted)
      if (recordTypes.isEmpty()) return emptySet()
      // Sorting makes the key independent of set order, so granting steps and sleep always gives
      // the sleep class name, then "|", then the steps class name.
      val recordTypeKey = recordTypes.mapNotNull { it.qualifiedName }.sorted().joinToString("|")
      var changesToken = database.lastChangesToken()
      // A token only covers the types it was requested for, so a changed key drops the old token;
      // the caller gets null instead of a partial change set.
      if (changesToken == null || database.lastChangesRecordTypes() != recordTypeKey) {
        val token = client.getChangesToken(ChangesTokenRequest(recordTypes))
        database.saveChangesToken(token)
        database.saveChangesRecordTypes(recordTypeKey)
        return null
      }
      // Keeps each date once, in first-seen order; a null from upsertRecord or deleteRecord adds
      // nothing.
      val changedDates = LinkedHashSet<String>()
      try {
        var response = client.getChanges(changesToken)
        var pages = 0
        while (true) {
          response.changes.forEach { change ->
            when (change) {
              is UpsertionChange ->
                database.upsertRecord(change.record)?.let(changedDates::add)
              is DeletionChange ->
                database.deleteRecord(change.recordId)?.let(changedDates::add)
            }
          }
          // The token advances after each applied page, so a saved token always points past
          // changes already written.
          changesToken = response.nextChangesToken
          pages += 1
          if (!response.hasMore) break
          // Stops after 100 pages and returns the dates gathered so far, with the token saved so
          // the rest comes next call.
          if (pages >= MAX_CHANGE_PAGES) {
            database.saveChangesToken(changesToken)
            return changedDates
          }
          response = client.getChanges(changesToken)
        }
        // If an exception is thrown mid-loop, this save never runs and the stored token stays at
        // its earlier value.
        database.saveChangesToken(changesToken)
        return changedDates
      } catch (error: Exception) {
        // Expiry is recognised only when the class name plus message contains both "token" and
        // "expired", ignoring case; every other error is rethrown.
        val text = "${error::class.java.simpleName} ${error.message.orEmpty()}"
        if (text.contains("token", ignoreCase = true) && text.contains("expired", ignoreCase = true)) {
          // Replaces the expired token for the current types and returns null, the same signal as
          // a first run.
          val token = client.getChangesToken(ChangesTokenRequest(recordTypes))
          database.saveChangesToken(token)
          database.saveChangesRecordTypes(recordTypeKey)
          return null
        }
        throw error
      }
    }

    @JvmStatic
    suspend fun backfillRecords(context: Context, database: HealthSyncDatabase, days: Long) {
      val client = HealthConnectClient.getOrCreate(context)
      val end = Instant.now()
      // With days = 7, start is local midnight six days ago, so the window spans seven calendar
      // days including today; days of 0 or 1 both start at today's midnight.
      val start = LocalDate.now().minusDays((days - 1).coerceAtLeast(0))
        .atStartOfDay(ZoneId.systemDefault()).toInstant()
      val granted = grantedPermissions(context)

      // Types are read one after another, and only those whose read permission is granted.
      listOf(
        StepsRecord::class,
        SleepSessionRecord::class,
        ExerciseSessionRecord::class,
        ActiveCaloriesBurnedRecord::class
      )
        .filter { permissionGrantedFor(granted, it) }
        .forEach { recordType ->
          readAllRecords(client, recordType, start, end, database)
        }
    }

    @JvmStatic
    fun inspectPermissions(
        activity: ComponentActivity,
        completion: BiConsumer<Set<String>?, String?>
    ) {
        // Exactly one of the two completion arguments is non-null: the granted set on success, a
        // message on failure.
        activity.lifecycleScope.launch {
            try {
                val granted = grantedPermissions(activity)
                completion.accept(granted, null)
            } catch (error: Exception) {
                completion.accept(null, error.message ?: "Health Connect permissions could not be checked.")
            }
        }
    }

    @JvmStatic
  fun availabilityStatus(context: Context): Int =
    HealthConnectClient.getSdkStatus(context, PROVIDER_PACKAGE_NAME)

  @JvmStatic
    fun readToday(
        activity: ComponentActivity,
        dateText: String,
        completion: BiConsumer<JSONObject?, String?>
    ) {
        activity.lifecycleScope.launch {
            try {
                val totals = readToday(activity, dateText)
                completion.accept(totals, null)
            } catch (error: Exception) {
        completion.accept(null, error.message ?: "Health Connect could not read today's health data.")
            }
        }
    }

    @JvmStatic
    suspend fun readToday(context: Context, dateText: String): JSONObject {
        // dateText must be an ISO local date such as 2024-03-05; anything else makes parse throw,
        // and the callback overload reports that as the error message.
        val date = LocalDate.parse(dateText)
        val zone = ZoneId.systemDefault()
        val start = date.atStartOfDay(zone).toInstant()
        val now = Instant.now()
        // For today the window ends now; for an earlier date it ends at the next local midnight.
        val end = minOf(date.plusDays(1).atStartOfDay(zone).toInstant(), now)
        val client = HealthConnectClient.getOrCreate(context)
        val granted = client.permissionController.getGrantedPermissions()

        // Steps become JSON null when permission is missing or the aggregate holds no value.
        val steps = if (permissionForSteps() in granted) {
            client.aggregate(
                AggregateRequest(
                    metrics = setOf(StepsRecord.COUNT_TOTAL),
                    timeRangeFilter = TimeRangeFilter.between(start, end)
                )
            )[StepsRecord.COUNT_TOTAL]
        } else {
            null
        }

        val activeCalories = if (permissionForActiveCalories() in granted) {
            client.aggregate(
                AggregateRequest(
                    metrics = setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL),
                    timeRangeFilter = TimeRangeFilter.between(start, end)
                )
            )[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories
        } else {
            null
        }

        // Reading from the previous midnight picks up sessions that began the night before the
        // date.
        val sleepStart = date.minusDays(1).atStartOfDay(zone).toInstant()
        val sleepRecords = if (permissionForSleep() in granted) {
            client.readRecords(
                ReadRecordsRequest(
                    recordType = SleepSessionRecord::class,
                    timeRangeFilter = TimeRangeFilter.between(sleepStart, end)
                )
            ).records
        } else {
            emptyList()
        }

        val uniqueSleepSeconds = sleepRecords
            .filter { record -> (record.endZoneOffset ?: zone).let { offset -> record.endTime.atZone(offset).toLocalDate() } == date }
            .map { record -> maxOf(record.startTime, sleepStart) to minOf(record.endTime, now) }
            .filter { (sessionStart, sessionEnd) -> sessionEnd.isAfter(sessionStart) }
            .sortedBy { it.first }
            .fold(mutableListOf<Pair<Instant, Instant>>()) { accumulated, interval ->
                if (accumulated.isNotEmpty() && !interval.first.isAfter(accumulated.last().second)) {
                    val previous = accumulated.last()
                    accumulated[accumulated.size - 1] = previous.first to maxOf(previous.second, interval.second)
                } else {
                    accumulated.add(interval)
                }
                accumulated
            }
            .sumOf { (sessionStart, sessionEnd) -> sessionEnd.epochSecond - sessionStart.epochSecond }
        // Exercise is null without permission; with permission, sessions are clipped to the day
        // window before merging, so none spill into another day.
        val uniqueActiveMinutes = if (permissionForExercise() in granted) {
            val exerciseRecords = client.readRecords(
                ReadRecordsRequest(
                    recordType = ExerciseSessionRecord::class,
                    timeRangeFilter = TimeRangeFilter.between(start, now)
                )
            ).records
            exerciseRecords
                .map { record -> maxOf(record.startTime, start) to minOf(record.endTime, end) }
                .filter { (sessionStart, sessionEnd) -> sessionEnd.isAfter(sessionStart) }
                .sortedBy { it.first }
                .fold(mutableListOf<Pair<Instant, Instant>>()) { accumulated, interval ->
                    if (accumulated.isNotEmpty() && !interval.first.isAfter(accumulated.last().second)) {
                        val previous = accumulated.last()
                        accumulated[accumulated.size - 1] = previous.first to maxOf(previous.second, interval.second)
                    } else {
                        accumulated.add(interval)
                    }
                    accumulated
                }
                .sumOf { (sessionStart, sessionEnd) -> sessionEnd.epochSecond - sessionStart.epochSecond }
        } else {
            null
        }

        return JSONObject()
          .put("date", date.toString())
          .put("steps", steps ?: JSONObject.NULL)
      .put("sleep", if (uniqueSleepSeconds > 0) uniqueSleepSeconds / 3_600.0 else JSONObject.NULL)
          .put(
            "active",
            if (uniqueActiveMinutes != null) {
              ((uniqueActiveMinutes + 30) / 60).coerceAtMost(600L)
            } else {
              JSONObject.NULL
            }
          )
          .put("activeCalories", activeCalories ?: JSONObject.NULL)
            .put("source", "health-connect")
    }

    /**
     * Writes every page of one record type in the window to the database before returning.
     */
    private suspend fun <T : Record> readAllRecords(
      client: HealthConnectClient,
      recordType: kotlin.reflect.KClass<T>,
      start: Instant,
      end: Instant,
      database: HealthSyncDatabase
    ) {
      var nextPage: String? = null
      do {
        val response = client.readRecords(
          ReadRecordsRequest(
            recordType = recordType,
            timeRangeFilter = TimeRangeFilter.between(start, end),
            pageSize = RECORD_PAGE_SIZE,
            pageToken = nextPage
          )
        )
        // Dates returned by upsertRecord are ignored here, so a backfill reports nothing to the
        // caller.
        response.records.forEach(database::upsertRecord)
        nextPage = response.pageToken
      } while (nextPage != null)
    }
}
