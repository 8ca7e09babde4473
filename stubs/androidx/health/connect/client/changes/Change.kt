/* Stand-in for Health Connect's client library: see HealthConnectClient.kt. */
package androidx.health.connect.client.changes

import androidx.health.connect.client.records.Record

sealed interface Change

class UpsertionChange(val record: Record) : Change

class DeletionChange(val recordId: String) : Change
