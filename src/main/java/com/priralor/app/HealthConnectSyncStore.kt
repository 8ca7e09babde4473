/*
 * Stores the sync on/off flag and a queue of pending daily results in private SharedPreferences,
 * and sends broadcasts that stay inside the app. enqueue adds results, pendingResults reads them,
 * and acknowledge removes an entry once its date and syncedAt both match. These three take one
 * shared lock, so their read-modify-write cycles cannot interleave within the process. The queue
 * holds at most one entry per date and at most 14 entries in total.
 */
package com.priralor.app

import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

object HealthConnectSyncStore {
    const val ACTION_HEALTH_DATA_UPDATED = "com.priralor.app.HEALTH_DATA_UPDATED"
    const val ACTION_HEALTH_SYNC_STATUS_UPDATED = "com.priralor.app.HEALTH_SYNC_STATUS_UPDATED"
    const val EXTRA_HEALTH_DATA = "health_data"
    private const val PREFERENCES = "health_connect_sync"
    private const val SYNC_ENABLED = "sync_enabled"
    private const val PENDING_RESULTS = "pending_results"
    /**
     * Upper bound on stored entries, enforced by enqueue through takeLast.
     */
    private const val MAX_PENDING_RESULTS = 14
    /**
     * Only serialises callers inside this process.
     */
    private val lock = Any()

    @JvmStatic
    fun isEnabled(context: Context): Boolean {
        // Defaults to false, so sync stays off until setEnabled(true) has been called.
        return context.applicationContext
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getBoolean(SYNC_ENABLED, false)
    }

    @JvmStatic
    fun setEnabled(context: Context, enabled: Boolean) {
        context.applicationContext
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(SYNC_ENABLED, enabled)
            .apply()
    }

    @JvmStatic
    fun enqueue(context: Context, result: JSONObject): JSONObject = synchronized(lock) {
        val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val existing = JSONArray(preferences.getString(PENDING_RESULTS, "[]"))
        val byDate = linkedMapOf<String, JSONObject>()
        for (i in 0 until existing.length()) {
            // Entries that are not objects, or that have an empty or missing date, are dropped
            // when the list is rewritten.
            existing.optJSONObject(i)
                ?.takeIf { it.optString("date").isNotEmpty() }
                ?.let { byDate[it.optString("date")] = it }
        }
        // Works on a copy, so the caller's object is not changed. syncedAt is stored as epoch
        // milliseconds.
        val enriched = JSONObject(result.toString()).put("syncedAt", System.currentTimeMillis())
        // getString throws if the result has no date. If the date is already queued, the new
        // result replaces the older entry.
        byDate[enriched.getString("date")] = enriched
        val array = JSONArray()
        // Keep only the most recent payloads, ordered by date.
        byDate.toSortedMap().entries.toList().takeLast(MAX_PENDING_RESULTS).forEach { array.put(it.value) }
        preferences.edit().putString(PENDING_RESULTS, array.toString()).apply()
        // The returned copy carries the syncedAt value that acknowledge needs later.
        JSONObject(enriched.toString())
    }

    @JvmStatic
    fun publishLiveUpdate(context: Context, result: JSONObject) {
        context.applicationContext.sendBroadcast(
            Intent(ACTION_HEALTH_DATA_UPDATED)
                .setPackage(context.packageName)
                .putExtra(EXTRA_HEALTH_DATA, result.toString())
        )
    }

    @JvmStatic
    fun publishSyncStatus(context: Context) {
        context.applicationContext.sendBroadcast(
            Intent(ACTION_HEALTH_SYNC_STATUS_UPDATED).setPackage(context.packageName)
        )
    }

    @JvmStatic
    fun pendingResults(context: Context): JSONArray = synchronized(lock) {
        // Returns a freshly parsed array, so changing it does not change what is stored.
        JSONArray(
            context.applicationContext
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(PENDING_RESULTS, "[]")
        )
    }

    @JvmStatic
    fun acknowledge(context: Context, date: String, syncedAt: String) {
        synchronized(lock) {
            val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            val existing = JSONArray(preferences.getString(PENDING_RESULTS, "[]"))
            val remaining = JSONArray()
            for (i in 0 until existing.length()) {
                // Entries that are not objects are skipped here and lost when the list is saved.
                val item = existing.optJSONObject(i) ?: continue
                // syncedAt is stored as a number, so optString returns its decimal text, for
                // example 1700000000000 becomes "1700000000000". The caller must pass it in
                // exactly that form. If nothing matches, the list is rewritten unchanged.
                if (item.optString("date") != date || item.optString("syncedAt") != syncedAt) {
                    remaining.put(item)
                }
            }
            preferences.edit().putString(PENDING_RESULTS, remaining.toString()).apply()
        }
    }
}
