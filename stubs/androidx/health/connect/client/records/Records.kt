/*
 * Stand-in for Health Connect's record types (see
 * HealthConnectClient.kt), with the members that the app and its data sources use.
 */
package androidx.health.connect.client.records

import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.units.Energy
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID

/**
 * This stub gives each record a random id when it is built, whereas the real service assigns the
 * id when the record is inserted.
 */
class Metadata(val id: String = UUID.randomUUID().toString())

interface Record {
    val metadata: Metadata
    val startTime: Instant
    val startZoneOffset: ZoneOffset?
    val endTime: Instant
    val endZoneOffset: ZoneOffset?
}

/**
 * Unlike the real record, nothing here checks that startTime precedes endTime or that count is in
 * range.
 */
class StepsRecord(
    override val startTime: Instant,
    override val startZoneOffset: ZoneOffset?,
    override val endTime: Instant,
    override val endZoneOffset: ZoneOffset?,
    val count: Long,
    override val metadata: Metadata = Metadata()
) : Record {
    companion object {
        @JvmField
        val COUNT_TOTAL = AggregateMetric(StepsRecord::class, { (it as StepsRecord).count.toDouble() }, { Math.round(it) })
    }
}

class ActiveCaloriesBurnedRecord(
    override val startTime: Instant,
    override val startZoneOffset: ZoneOffset?,
    override val endTime: Instant,
    override val endZoneOffset: ZoneOffset?,
    val energy: Energy,
    override val metadata: Metadata = Metadata()
) : Record {
    companion object {
        @JvmField
        val ACTIVE_CALORIES_TOTAL = AggregateMetric(
            ActiveCaloriesBurnedRecord::class,
            { (it as ActiveCaloriesBurnedRecord).energy.inKilocalories },
            { Energy.kilocalories(it) }
        )
    }
}

class SleepSessionRecord(
    override val startTime: Instant,
    override val startZoneOffset: ZoneOffset?,
    override val endTime: Instant,
    override val endZoneOffset: ZoneOffset?,
    override val metadata: Metadata = Metadata()
) : Record

/**
 * The real record also takes an exerciseType, which this stub lacks.
 */
class ExerciseSessionRecord(
    override val startTime: Instant,
    override val startZoneOffset: ZoneOffset?,
    override val endTime: Instant,
    override val endZoneOffset: ZoneOffset?,
    override val metadata: Metadata = Metadata()
) : Record
