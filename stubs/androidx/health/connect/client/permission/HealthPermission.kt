/* Stand-in for Health Connect's client library: see HealthConnectClient.kt. */
package androidx.health.connect.client.permission

import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import kotlin.reflect.KClass

/**
 * Only these four record types map to a read permission here, and any other type throws, while the
 * library maps every record type it defines.
 */
object HealthPermission {
    @JvmStatic
    fun getReadPermission(recordType: KClass<out Record>): String = "android.permission.health.READ_" + when (recordType) {
        StepsRecord::class -> "STEPS"
        SleepSessionRecord::class -> "SLEEP"
        ExerciseSessionRecord::class -> "EXERCISE"
        ActiveCaloriesBurnedRecord::class -> "ACTIVE_CALORIES_BURNED"
        else -> throw IllegalArgumentException("Unsupported record type $recordType")
    }
}
