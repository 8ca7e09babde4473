/* Stand-in for Health Connect's client library: see HealthConnectClient.kt. */
package androidx.health.connect.client.time

import androidx.health.connect.client.records.Record
import java.time.Instant

class TimeRangeFilter private constructor(val startTime: Instant, val endTime: Instant) {
    /** A record counts for the range when any part of it falls inside the range. */
    internal fun overlaps(record: Record) = record.endTime > startTime && record.startTime < endTime

    companion object {
        @JvmStatic
        fun between(startTime: Instant, endTime: Instant) = TimeRangeFilter(startTime, endTime)
    }
}
