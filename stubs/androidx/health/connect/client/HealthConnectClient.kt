/*
 * Stand-in for Health Connect (the device's health store and its androidx client library), which
 * can't run here. Records are kept in memory for the app's process, with real time filtering,
 * aggregation, paging and change tokens; grants are the app's own granted permissions. Other apps'
 * data comes in through insertRecords and deleteRecords, as with the real client.
 */
package androidx.health.connect.client

import android.content.Context
import android.content.pm.PackageManager
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.changes.Change
import androidx.health.connect.client.changes.DeletionChange
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ChangesResponse
import androidx.health.connect.client.response.ReadRecordsResponse
import java.time.Duration
import kotlin.reflect.KClass

class HealthConnectClient private constructor(private val context: Context) {
    private val records = LinkedHashMap<String, Record>()
    private val changeLog = ArrayList<Pair<KClass<out Record>, Change>>()

    val permissionController = PermissionController(context)
    val features = HealthConnectFeatures()

    /**
     * Unlike the real client, this checks no write permission and keeps the caller's metadata id,
     * so a repeated id replaces the earlier record. It also returns no response listing the
     * inserted ids.
     */
    suspend fun insertRecords(records: List<Record>) = synchronized(this) {
        records.forEach {
            this.records[it.metadata.id] = it
            changeLog.add(it::class to UpsertionChange(it))
        }
    }

    /**
     * clientRecordIdsList is ignored here, while the real client also deletes by client record id;
     * no write permission is checked.
     */
    suspend fun deleteRecords(
        recordType: KClass<out Record>,
        recordIdsList: List<String>,
        clientRecordIdsList: List<String>
    ) = synchronized(this) {
        recordIdsList.filter { records[it]?.let(recordType::isInstance) == true }.forEach {
            records.remove(it)
            changeLog.add(recordType to DeletionChange(it))
        }
    }

    suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> =
        synchronized(this) {
            checkGranted(request.recordType)
            @Suppress("UNCHECKED_CAST")
            val matching = records.values
                .filter { request.recordType.isInstance(it) && request.timeRangeFilter.overlaps(it) }
                .sortedBy { it.startTime } as List<T>
            val from = request.pageToken?.toInt() ?: 0
            val to = minOf(matching.size, from + request.pageSize)
            ReadRecordsResponse(matching.subList(from, to), if (to < matching.size) to.toString() else null)
        }

    /** Sums each metric over the range; a record that only partly overlaps counts pro rata. */
    suspend fun aggregate(request: AggregateRequest): AggregationResult = synchronized(this) {
        val filter = request.timeRangeFilter
        val values = request.metrics.associateWith { metric ->
            checkGranted(metric.recordType)
            val shares = records.values.filter { metric.recordType.isInstance(it) && filter.overlaps(it) }
                .map { record ->
                    val whole = Duration.between(record.startTime, record.endTime).toMillis()
                    val part = Duration.between(
                        maxOf(record.startTime, filter.startTime),
                        minOf(record.endTime, filter.endTime)
                    ).toMillis()
                    metric.value(record) * if (whole <= 0) 1.0 else part.toDouble() / whole
                }
            if (shares.isEmpty()) null else metric.box(shares.sum())
        }
        AggregationResult(values)
    }

    /** A token is the change-log position, its issue time and the record types it covers. */
    suspend fun getChangesToken(request: ChangesTokenRequest): String = synchronized(this) {
        val types = request.recordTypes.mapNotNull { it.qualifiedName }.sorted().joinToString(",")
        "${changeLog.size}|${System.currentTimeMillis()}|$types"
    }

    /**
     * Unlike the real client, neither the token nor the changes call checks read permission.
     */
    suspend fun getChanges(changesToken: String): ChangesResponse = synchronized(this) {
        val parts = changesToken.split("|")
        val position = parts.getOrNull(0)?.toIntOrNull()
        val issuedAt = parts.getOrNull(1)?.toLongOrNull()
        require(parts.size == 3 && position != null && issuedAt != null && position <= changeLog.size) {
            "Invalid changes token"
        }
        // An expired token throws here, whereas the real client reports it through
        // changesTokenExpired on ChangesResponse.
        if (System.currentTimeMillis() - issuedAt > TOKEN_LIFETIME.toMillis()) {
            throw IllegalStateException("The changes token has expired")
        }
        val types = parts[2].split(",").toSet()
        var next = position
        val changes = ArrayList<Change>()
        while (next < changeLog.size && changes.size < CHANGES_PAGE_SIZE) {
            val (type, change) = changeLog[next++]
            if (type.qualifiedName in types) changes.add(change)
        }
        ChangesResponse(changes, "$next|$issuedAt|${parts[2]}", next < changeLog.size)
    }

    private fun checkGranted(recordType: KClass<out Record>) {
        if (HealthPermission.getReadPermission(recordType) !in permissionController.granted()) {
            throw SecurityException("Caller doesn't have permission to read ${recordType.simpleName}")
        }
    }

    companion object {
        const val SDK_UNAVAILABLE = 1
        const val SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED = 2
        const val SDK_AVAILABLE = 3
        private const val CHANGES_PAGE_SIZE = 1_000
        private val TOKEN_LIFETIME = Duration.ofDays(30)
        private var instance: HealthConnectClient? = null

        /** One store for the app's process, as the device keeps one for the app. */
        @JvmStatic
        @Synchronized
        fun getOrCreate(context: Context): HealthConnectClient {
            val appContext = context.applicationContext
            return instance?.takeIf { it.context === appContext }
                ?: HealthConnectClient(appContext).also { instance = it }
        }

        /** Available when the Health Connect app is installed; otherwise it needs installing. */
        @JvmStatic
        fun getSdkStatus(context: Context, providerPackageName: String): Int = try {
            // This stub never returns SDK_UNAVAILABLE and counts any installed provider as
            // available, while the real client also weighs the Android version and the provider's
            // version.
            context.packageManager.getPackageInfo(providerPackageName, 0)
            SDK_AVAILABLE
        } catch (error: PackageManager.NameNotFoundException) {
            SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED
        }
    }
}

/**
 * getFeatureStatus ignores its argument and gives a fixed status, whereas on a device the status
 * depends on the installed Health Connect.
 */
class HealthConnectFeatures {
    /** This Health Connect supports every feature, background reads among them. */
    fun getFeatureStatus(feature: Int): Int = FEATURE_STATUS_AVAILABLE

    companion object {
        const val FEATURE_READ_HEALTH_DATA_IN_BACKGROUND = 1
        const val FEATURE_STATUS_AVAILABLE = 2
    }
}
