/*
 * Stand-in for Health Connect's permission controller (see HealthConnectClient.kt): grants are
 * the app's granted android.permission.health.* permissions, and the request contract opens the
 * Health Connect permission screen and reads the granted set from its result.
 */
package androidx.health.connect.client

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContract

/**
 * Unlike the library, where PermissionController is an interface reached through
 * HealthConnectClient, this is a class built on a Context. getGrantedPermissions makes no Health
 * Connect call here: it reports the health permissions the manifest requests that the app holds.
 */
class PermissionController internal constructor(private val context: Context) {
    suspend fun getGrantedPermissions(): Set<String> = granted()

    internal fun granted(): Set<String> {
        val requested = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions.orEmpty()
        return requested.filter {
            it.startsWith("android.permission.health.") &&
                context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }.toSet()
    }

    companion object {
        const val ACTION_REQUEST_PERMISSIONS = "androidx.health.ACTION_REQUEST_PERMISSIONS"
        const val EXTRA_REQUEST_PERMISSIONS = "androidx.health.EXTRA_REQUEST_PERMISSIONS"
        const val EXTRA_GRANTED_PERMISSIONS = "androidx.health.EXTRA_GRANTED_PERMISSIONS"

        @JvmStatic
        fun createRequestPermissionResultContract(): ActivityResultContract<Set<String>, Set<String>> =
            object : ActivityResultContract<Set<String>, Set<String>>() {
                override fun createIntent(context: Context, input: Set<String>): Intent =
                    Intent(ACTION_REQUEST_PERMISSIONS)
                        .setPackage("com.google.android.apps.healthdata")
                        .putExtra(EXTRA_REQUEST_PERMISSIONS, input.toTypedArray())

                override fun parseResult(resultCode: Int, intent: Intent?): Set<String> =
                    intent?.getStringArrayExtra(EXTRA_GRANTED_PERMISSIONS)?.toSet().orEmpty()
            }
    }
}
