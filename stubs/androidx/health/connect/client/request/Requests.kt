/* Stand-in for Health Connect's client library: see HealthConnectClient.kt. */
package androidx.health.connect.client.request

import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.time.TimeRangeFilter
import kotlin.reflect.KClass

class AggregateRequest(val metrics: Set<AggregateMetric<*>>, val timeRangeFilter: TimeRangeFilter)

class ChangesTokenRequest(val recordTypes: Set<KClass<out Record>>)

/**
 * Without ascendingOrder or dataOriginFilter, reads in this stub always come oldest first and from
 * every app.
 */
class ReadRecordsRequest<T : Record>(
    val recordType: KClass<T>,
    val timeRangeFilter: TimeRangeFilter,
    val pageSize: Int = 1000,
    val pageToken: String? = null
)
