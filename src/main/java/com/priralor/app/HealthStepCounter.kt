/*
 * Keeps today's step total in private shared preferences. The total is built from the cumulative
 * readings of a step sensor and reconciled with step counts read from Health Connect.
 * recordSensorCount adds the growth between readings, and seedFromHealthConnect raises the total
 * to a higher Health Connect figure. mergeWithHealthConnect puts the larger value into a copy of a
 * Health Connect payload. Stored values count only under today's stored date, and all four methods
 * are synchronized on this object.
 */
package com.priralor.app

import android.content.Context
import org.json.JSONObject
import java.time.LocalDate

object HealthStepCounter {
    private const val PREFERENCES = "health_connect_step_sensor"
    private const val TRACKED_DATE = "tracked_date"
    private const val LAST_SENSOR_COUNT = "last_sensor_count"
    private const val TODAY_STEPS = "today_steps"

    @JvmStatic
    @Synchronized
    fun recordSensorCount(context: Context, sensorCount: Long): Long {
        val preferences = context.applicationContext.getSharedPreferences(
            PREFERENCES,
            Context.MODE_PRIVATE
        )
        val today = LocalDate.now().toString()
        // A missing date or an earlier date restarts today's total at zero.
        val sameDay = preferences.getString(TRACKED_DATE, null) == today
        var total = if (sameDay) preferences.getLong(TODAY_STEPS, 0L) else 0L
        // With no earlier reading today, the current reading becomes the baseline, so the first
        // call of a day adds nothing.
        val previousCount = if (sameDay && preferences.contains(LAST_SENSOR_COUNT)) {
            preferences.getLong(LAST_SENSOR_COUNT, sensorCount)
        } else {
            sensorCount
        }
        // A lower sensor count (e.g. after a reboot) only resets the baseline.
        if (sameDay && sensorCount >= previousCount) {
            // Example: a total of 1200 with a last count of 5000 and a reading of 5300 gives 1500.
            // A reading of 40 after a reboot keeps 1200 and makes 40 the new baseline.
            total += sensorCount - previousCount
        }
        preferences.edit()
            .putString(TRACKED_DATE, today)
            .putLong(LAST_SENSOR_COUNT, sensorCount)
            .putLong(TODAY_STEPS, total)
            .apply()
        return total
    }

    @JvmStatic
    @Synchronized
    fun seedFromHealthConnect(context: Context, healthConnectSteps: Long): Long {
        val preferences = context.applicationContext.getSharedPreferences(
            PREFERENCES,
            Context.MODE_PRIVATE
        )
        val today = LocalDate.now().toString()
        val current = if (preferences.getString(TRACKED_DATE, null) == today) {
            preferences.getLong(TODAY_STEPS, 0L)
        } else {
            0L
        }
        // Negative Health Connect values count as zero, and the local total never drops: a local
        // 800 against Health Connect's 650 stays 800.
        val adjusted = maxOf(current, healthConnectSteps.coerceAtLeast(0L))
        preferences.edit().putString(TRACKED_DATE, today).putLong(TODAY_STEPS, adjusted).apply()
        return adjusted
    }

    @JvmStatic
    @Synchronized
    fun mergeWithHealthConnect(context: Context, healthConnectData: JSONObject): JSONObject {
        // Copied through its JSON text, so the caller's object is left unchanged.
        val merged = JSONObject(healthConnectData.toString())
        if (merged.has("steps") && !merged.isNull("steps")) {
            val healthConnectSteps = merged.optLong("steps").coerceAtLeast(0L)
            val adjusted = seedFromHealthConnect(context, healthConnectSteps)
            // Only a higher local count replaces the Health Connect figure in the copy.
            if (adjusted > healthConnectSteps) {
                merged.put("steps", adjusted)
            }
        } else {
            // Without a usable steps value, the local count is used, which is 0 until a reading is
            // stored today.
            merged.put("steps", todaySteps(context))
        }
        return merged
    }

    @JvmStatic
    @Synchronized
    fun todaySteps(context: Context): Long {
        val preferences = context.applicationContext.getSharedPreferences(
            PREFERENCES,
            Context.MODE_PRIVATE
        )
        if (preferences.getString(TRACKED_DATE, null) != LocalDate.now().toString()) return 0L
        return preferences.getLong(TODAY_STEPS, 0L).coerceAtLeast(0L)
    }
}
