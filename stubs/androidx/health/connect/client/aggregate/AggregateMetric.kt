/* Stand-in for Health Connect's client library: see HealthConnectClient.kt. */
package androidx.health.connect.client.aggregate

import androidx.health.connect.client.records.Record
import kotlin.reflect.KClass

/**
 * Here each metric holds its own reading and boxing functions, unlike the library's.
 */
class AggregateMetric<T : Any> internal constructor(
    internal val recordType: KClass<out Record>,
    internal val value: (Record) -> Double,
    internal val box: (Double) -> T
)

class AggregationResult internal constructor(private val values: Map<AggregateMetric<*>, Any?>) {
    @Suppress("UNCHECKED_CAST")
    operator fun <T : Any> get(metric: AggregateMetric<T>): T? = values[metric] as T?
}
