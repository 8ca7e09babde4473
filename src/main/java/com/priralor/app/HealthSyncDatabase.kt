/*
 * Keeps a local SQLite store for health-data syncing, with four tables: raw Health Connect
 * records, key/value sync state, a queue of per-day JSON payloads waiting to upload, and a copy of
 * the same payloads kept as daily snapshots. upsertRecord and deleteRecord change the records
 * table and return the local calendar date they touched, or null. queueUpload writes one payload
 * into both the queue and the snapshot table, and prunes each to 60 dates. A queued row is removed
 * only by acknowledgeUpload, while recordUploadFailure only counts attempts. One shared instance
 * per process comes from get.
 */
package com.priralor.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import org.json.JSONObject

/**
 * The constructor is private so instances come only from get, and the helper receives the
 * application context so the shared instance does not keep a shorter-lived context alive.
 */
class HealthSyncDatabase private constructor(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {
    /**
     * Runs only when the database file is first created. Records are keyed by their Health Connect
     * id, so syncing the same record again replaces its row. Uploads and snapshots are keyed by
     * the date string, so each table holds at most one row per day.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE_RECORDS (
                $COLUMN_ID TEXT PRIMARY KEY NOT NULL,
                $COLUMN_TYPE TEXT NOT NULL,
                $COLUMN_START INTEGER NOT NULL,
                $COLUMN_END INTEGER NOT NULL,
                $COLUMN_START_OFFSET INTEGER NOT NULL,
                $COLUMN_END_OFFSET INTEGER NOT NULL,
                $COLUMN_VALUE REAL NOT NULL
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX ${TABLE_RECORDS}_date ON $TABLE_RECORDS($COLUMN_START, $COLUMN_END)")
        db.execSQL(
            """
            CREATE TABLE $TABLE_STATE (
                $COLUMN_STATE_KEY TEXT PRIMARY KEY NOT NULL,
                $COLUMN_STATE_VALUE TEXT NOT NULL
            )
            """.trimIndent()
        )
        db.execSQL(
            """
            CREATE TABLE $TABLE_UPLOADS (
                $COLUMN_DATE TEXT PRIMARY KEY NOT NULL,
                $COLUMN_PAYLOAD TEXT NOT NULL,
                $COLUMN_QUEUED_AT INTEGER NOT NULL,
                $COLUMN_ATTEMPTS INTEGER NOT NULL DEFAULT 0,
                $COLUMN_LAST_ERROR TEXT
            )
            """.trimIndent()
        )
        db.execSQL(
            """
            CREATE TABLE $TABLE_SNAPSHOTS (
                $COLUMN_DATE TEXT PRIMARY KEY NOT NULL,
                $COLUMN_PAYLOAD TEXT NOT NULL,
                $COLUMN_UPDATED_AT INTEGER NOT NULL
            )
            """.trimIndent()
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun lastChangesToken(): String? = getState(KEY_CHANGES_TOKEN)

    fun saveChangesToken(token: String) = putState(KEY_CHANGES_TOKEN, token)

    fun lastChangesRecordTypes(): String? = getState(KEY_CHANGES_RECORD_TYPES)

    fun saveChangesRecordTypes(types: String) = putState(KEY_CHANGES_RECORD_TYPES, types)

    /**
     * Removes only the token; the saved record-type string stays until it is overwritten.
     */
    fun clearChangesToken() = deleteState(KEY_CHANGES_TOKEN)

    /**
     * Returns an empty object when nothing is stored. A stored value that is not valid JSON makes
     * the JSONObject constructor throw JSONException.
     */
    fun permissionStatus(): JSONObject = JSONObject(getState(KEY_PERMISSION_STATUS) ?: "{}")

    fun setPermissionStatus(status: JSONObject) = putState(KEY_PERMISSION_STATUS, status.toString())

    fun syncStatus(): JSONObject = JSONObject(getState(KEY_SYNC_STATUS) ?: "{}")

    /**
     * Merges into the stored status instead of replacing it: timestamps that are not passed keep
     * their old values, status is always overwritten, and a null or blank error removes the key.
     * Example: calling it with "ok" and lastSuccess 5 on
     * {"status":"syncing","lastAttemptedAt":3,"error":"x"} stores
     * {"status":"ok","lastAttemptedAt":3,"lastSuccessfulAt":5}.
     */
    fun updateSyncStatus(
        state: String,
        lastAttempt: Long? = null,
        lastSuccess: Long? = null,
        lastError: String? = null
    ) {
        val current = syncStatus()
        lastAttempt?.let { current.put("lastAttemptedAt", it) }
        lastSuccess?.let { current.put("lastSuccessfulAt", it) }
        current.put("status", state)
        if (lastError.isNullOrBlank()) current.remove("error") else current.put("error", lastError)
        putState(KEY_SYNC_STATUS, current.toString())
    }

    /**
     * Only four record types are stored; any other Record returns null and writes nothing. Sleep
     * and exercise rows store 0.0, so for them only the start and end times carry data, while
     * steps store the count and active calories store kilocalories.
     */
    fun upsertRecord(record: Record): String? {
        val values = when (record) {
            is StepsRecord -> record.metadata.id to recordValues(
                record.metadata.id,
                TYPE_STEPS,
                record.startTime,
                record.endTime,
                record.startZoneOffset,
                record.endZoneOffset,
                record.count.toDouble()
            )
            is SleepSessionRecord -> record.metadata.id to recordValues(
                record.metadata.id,
                TYPE_SLEEP,
                record.startTime,
                record.endTime,
                record.startZoneOffset,
                record.endZoneOffset,
                0.0
            )
            is ExerciseSessionRecord -> record.metadata.id to recordValues(
                record.metadata.id,
                TYPE_EXERCISE,
                record.startTime,
                record.endTime,
                record.startZoneOffset,
                record.endZoneOffset,
                0.0
            )
            is ActiveCaloriesBurnedRecord -> record.metadata.id to recordValues(
                record.metadata.id,
                TYPE_ACTIVE_CALORIES,
                record.startTime,
                record.endTime,
                record.startZoneOffset,
                record.endZoneOffset,
                record.energy.inKilocalories
            )
            else -> return null
        }

        // CONFLICT_REPLACE on the record_id key makes this an upsert: an edited record overwrites
        // its earlier row.
        writableDatabase.insertWithOnConflict(TABLE_RECORDS, null, values.second, SQLiteDatabase.CONFLICT_REPLACE)
        // The date comes from the start time and the offset that was just stored, which
        // recordValues has already resolved to a non-null value. Example: an offset of -18000
        // seconds with a start at 03:00 UTC gives the previous local day.
        val start = Instant.ofEpochMilli(values.second.getAsLong(COLUMN_START))
        val offset = ZoneOffset.ofTotalSeconds(values.second.getAsInteger(COLUMN_START_OFFSET))
        return recordDate(start, offset)
    }

    /**
     * Reads the start time and offset before deleting, because the row is gone afterwards. An
     * unknown id returns null, and the delete then removes nothing.
     */
    fun deleteRecord(recordId: String): String? {
        val db = writableDatabase
        val date = db.query(
            TABLE_RECORDS,
            arrayOf(COLUMN_START, COLUMN_START_OFFSET),
            "$COLUMN_ID = ?",
            arrayOf(recordId),
            null,
            null,
            null
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                null
            } else {
                Instant.ofEpochMilli(cursor.getLong(0))
                    .atZone(ZoneOffset.ofTotalSeconds(cursor.getInt(1)))
                    .toLocalDate()
                    .toString()
            }
        }
        db.delete(TABLE_RECORDS, "$COLUMN_ID = ?", arrayOf(recordId))
        return date
    }

    /**
     * Clears only raw records; sync state, queued uploads and snapshots are kept.
     */
    fun clearRecords() {
        writableDatabase.delete(TABLE_RECORDS, null, null)
    }

    /**
     * The payload must contain a string "date", otherwise getString throws before anything is
     * written. Re-queuing a date replaces its row, which resets attempts to 0 and clears the last
     * error.
     */
    fun queueUpload(payload: JSONObject) {
        val values = ContentValues().apply {
            put(COLUMN_DATE, payload.getString("date"))
            put(COLUMN_PAYLOAD, payload.toString())
            put(COLUMN_QUEUED_AT, System.currentTimeMillis())
            put(COLUMN_ATTEMPTS, 0)
            putNull(COLUMN_LAST_ERROR)
        }
        writableDatabase.insertWithOnConflict(TABLE_UPLOADS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        // Keep only the 60 most recent dates
        writableDatabase.execSQL(
            "DELETE FROM $TABLE_UPLOADS WHERE $COLUMN_DATE NOT IN (SELECT $COLUMN_DATE FROM $TABLE_UPLOADS ORDER BY $COLUMN_DATE DESC LIMIT 60)"
        )
        // The snapshot gets the same payload. acknowledgeUpload does not delete snapshots, so
        // latestHealthData and healthData still find a day after it has been uploaded.
        val snapshotValues = ContentValues().apply {
            put(COLUMN_DATE, payload.getString("date"))
            put(COLUMN_PAYLOAD, payload.toString())
            put(COLUMN_UPDATED_AT, System.currentTimeMillis())
        }
        writableDatabase.insertWithOnConflict(TABLE_SNAPSHOTS, null, snapshotValues, SQLiteDatabase.CONFLICT_REPLACE)
        // Both prune statements sort date text in descending order, which matches chronological
        // order for yyyy-MM-dd strings such as those from recordDate. A queued payload older than
        // the 60 newest dates is deleted whether or not it was uploaded.
        writableDatabase.execSQL(
            "DELETE FROM $TABLE_SNAPSHOTS WHERE $COLUMN_DATE NOT IN (SELECT $COLUMN_DATE FROM $TABLE_SNAPSHOTS ORDER BY $COLUMN_DATE DESC LIMIT 60)"
        )
    }

    /**
     * Returns only the payload objects, oldest date first; the caller reads each one's "date"
     * field to acknowledge it or record a failure.
     */
    fun pendingUploads(): List<JSONObject> = readableDatabase.query(
        TABLE_UPLOADS,
        arrayOf(COLUMN_PAYLOAD),
        null,
        null,
        null,
        null,
        "$COLUMN_DATE ASC"
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) add(JSONObject(cursor.getString(0)))
        }
    }

    fun pendingUploadCount(): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM $TABLE_UPLOADS",
        null
    ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }

    /**
     * Removes the queue row only; the snapshot for that date stays.
     */
    fun acknowledgeUpload(date: String) {
        writableDatabase.delete(TABLE_UPLOADS, "$COLUMN_DATE = ?", arrayOf(date))
    }

    /**
     * Increments the attempt count and keeps the row queued. The message is cut to 240 characters,
     * and a null message is stored as "Upload failed". A date that is not queued updates no row.
     */
    fun recordUploadFailure(date: String, message: String?) {
        writableDatabase.execSQL(
            "UPDATE $TABLE_UPLOADS SET $COLUMN_ATTEMPTS = $COLUMN_ATTEMPTS + 1, $COLUMN_LAST_ERROR = ? WHERE $COLUMN_DATE = ?",
            arrayOf(message?.take(240) ?: "Upload failed", date)
        )
    }

    /**
     * "Latest" means the greatest date string, not the most recently written row.
     */
    fun latestHealthData(): JSONObject? = readableDatabase.query(
        TABLE_SNAPSHOTS,
        arrayOf(COLUMN_PAYLOAD),
        null,
        null,
        null,
        null,
        "$COLUMN_DATE DESC",
        "1"
    ).use { cursor ->
        if (cursor.moveToFirst()) JSONObject(cursor.getString(0)) else null
    }

    fun healthData(date: String): JSONObject? = readableDatabase.query(
        TABLE_SNAPSHOTS,
        arrayOf(COLUMN_PAYLOAD),
        "$COLUMN_DATE = ?",
        arrayOf(date),
        null,
        null,
        null,
        "1"
    ).use { cursor ->
        if (cursor.moveToFirst()) JSONObject(cursor.getString(0)) else null
    }

    /**
     * A null zone offset is replaced by the device's default-zone offset at that instant, so the
     * NOT NULL offset columns always get a value.
     */
    private fun recordValues(
        recordId: String,
        type: String,
        start: Instant,
        end: Instant,
        startOffset: ZoneOffset?,
        endOffset: ZoneOffset?,
        value: Double
    ): ContentValues = ContentValues().apply {
        put(COLUMN_ID, recordId)
        put(COLUMN_TYPE, type)
        put(COLUMN_START, start.toEpochMilli())
        put(COLUMN_END, end.toEpochMilli())
        put(COLUMN_START_OFFSET, offsetSeconds(startOffset, start))
        put(COLUMN_END_OFFSET, offsetSeconds(endOffset, end))
        put(COLUMN_VALUE, value)
    }

    /**
     * Formats the local date as ISO yyyy-MM-dd. This is the same shape that the upload and
     * snapshot keys are sorted by.
     */
    private fun recordDate(instant: Instant, offset: ZoneOffset?): String =
        instant.atZone(offset ?: ZoneId.systemDefault().rules.getOffset(instant)).toLocalDate().toString()

    private fun offsetSeconds(offset: ZoneOffset?, instant: Instant): Int =
        (offset ?: ZoneId.systemDefault().rules.getOffset(instant)).totalSeconds

    /**
     * Returns null when the key was never stored or was deleted.
     */
    private fun getState(key: String): String? = readableDatabase.query(
        TABLE_STATE,
        arrayOf(COLUMN_STATE_VALUE),
        "$COLUMN_STATE_KEY = ?",
        arrayOf(key),
        null,
        null,
        null,
        "1"
    ).use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    }

    /**
     * CONFLICT_REPLACE on state_key means saving an existing key overwrites its value.
     */
    private fun putState(key: String, value: String) {
        val values = ContentValues().apply {
            put(COLUMN_STATE_KEY, key)
            put(COLUMN_STATE_VALUE, value)
        }
        writableDatabase.insertWithOnConflict(TABLE_STATE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    private fun deleteState(key: String) {
        writableDatabase.delete(TABLE_STATE, "$COLUMN_STATE_KEY = ?", arrayOf(key))
    }

    companion object {
        private const val DATABASE_NAME = "priralor_health_sync.db"
        private const val DATABASE_VERSION = 1
        private const val TABLE_RECORDS = "health_records"
        private const val TABLE_STATE = "sync_state"
        private const val TABLE_UPLOADS = "pending_health_uploads"
        private const val TABLE_SNAPSHOTS = "health_daily_snapshots"
        private const val COLUMN_ID = "record_id"
        private const val COLUMN_TYPE = "record_type"
        private const val COLUMN_START = "start_ms"
        private const val COLUMN_END = "end_ms"
        private const val COLUMN_START_OFFSET = "start_offset_seconds"
        private const val COLUMN_END_OFFSET = "end_offset_seconds"
        private const val COLUMN_VALUE = "value"
        private const val COLUMN_STATE_KEY = "state_key"
        private const val COLUMN_STATE_VALUE = "state_value"
        private const val COLUMN_DATE = "date"
        private const val COLUMN_PAYLOAD = "payload"
        private const val COLUMN_QUEUED_AT = "queued_at"
        private const val COLUMN_UPDATED_AT = "updated_at"
        private const val COLUMN_ATTEMPTS = "attempts"
        private const val COLUMN_LAST_ERROR = "last_error"
        private const val KEY_CHANGES_TOKEN = "health_changes_token"
        private const val KEY_CHANGES_RECORD_TYPES = "health_changes_record_types"
        private const val KEY_PERMISSION_STATUS = "permission_status"
        private const val KEY_SYNC_STATUS = "sync_status"
        private const val TYPE_STEPS = "steps"
        private const val TYPE_SLEEP = "sleep"
        private const val TYPE_EXERCISE = "exercise"
        private const val TYPE_ACTIVE_CALORIES = "active_calories"
        /**
         * Volatile makes an instance written by one thread visible to the others. The second null
         * check inside synchronized stops two threads that race past the first check from creating
         * two helpers.
         */
        @Volatile
        private var instance: HealthSyncDatabase? = null

        /**
         * JvmStatic lets Java callers use this as a static method on the class.
         */
        @JvmStatic
        fun get(context: Context): HealthSyncDatabase = instance ?: synchronized(this) {
            instance ?: HealthSyncDatabase(context).also { instance = it }
        }
    }
}
