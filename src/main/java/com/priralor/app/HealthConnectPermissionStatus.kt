package com.priralor.app

import android.content.Context
import org.json.JSONObject

object HealthConnectPermissionStatus {
    /**
     * Which Health Connect reads are granted, as stored in the database and shown under
     * "permissions" in the sync status.
     */
    @JvmStatic
    fun toJson(context: Context, granted: Set<String>): JSONObject = JSONObject()
        .put("steps", HealthConnectBridge.permissionForSteps() in granted)
        .put("sleep", HealthConnectBridge.permissionForSleep() in granted)
        .put("exercise", HealthConnectBridge.permissionForExercise() in granted)
        .put("activeCalories", HealthConnectBridge.permissionForActiveCalories() in granted)
        .put("background", HealthConnectBridge.backgroundReadPermission() in granted)
}
