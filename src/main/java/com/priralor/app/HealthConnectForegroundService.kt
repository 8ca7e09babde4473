/*
 * Runs a foreground service with one ongoing, low-importance notification whose title is today's
 * step count from HealthStepCounter and whose text is the sync status from HealthSyncDatabase.
 * onCreate creates the channel, promotes the service to the foreground, and then registers for
 * step-counter events if the device has that sensor. Each sensor event records the raw count and
 * rebuilds the notification in place. onDestroy unregisters the listener. Callers start the
 * service through the companion's start, and START_STICKY asks the system to recreate it after it
 * is killed.
 */
package com.priralor.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Always-on health monitoring: a foreground service whose persistent notification shows today's
 * steps and the sync status. The step-counter sensor feeds HealthStepCounter while it runs.
 */
class HealthConnectForegroundService : Service(), SensorEventListener {
    private var sensorManager: SensorManager? = null

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts on it. Creating a channel again with
        // an id that already exists does not add a second one.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Health monitoring", NotificationManager.IMPORTANCE_LOW)
        )
        // The health type exists from Android 14, where a health service must name it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH)
        } else {
            startForeground(NOTIFICATION_ID, notification())
        }
        // Without a step counter the notification still shows the Health Connect figures.
        sensorManager = getSystemService(SensorManager::class.java)
        sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)?.let {
            sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onSensorChanged(event: SensorEvent) {
        // values[0] is the sensor's cumulative step total as a float. HealthStepCounter turns that
        // running total into today's count before the notification reads it back.
        HealthStepCounter.recordSensorCount(this, event.values[0].toLong())
        // Notifying with the same id replaces the ongoing notification, and setOnlyAlertOnce keeps
        // these frequent updates silent.
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification())
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    override fun onDestroy() {
        sensorManager?.unregisterListener(this)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The notification is rebuilt on every call so that title and text show current values. A
     * missing status reads as "waiting", and underscores become spaces, so local_sync_complete
     * shows as "local sync complete".
     */
    private fun notification() = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle("${HealthStepCounter.todaySteps(this)} steps today")
        .setContentText(
            "Health sync: " + HealthSyncDatabase.get(this).syncStatus().optString("status", "waiting")
                .replace('_', ' ')
        )
        .setContentIntent(
            PendingIntent.getActivity(
                this,
                NOTIFICATION_ID,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .build()

    companion object {
        private const val CHANNEL_ID = "priralor-health-monitoring"
        // startForeground, every sensor update and the content intent's request code all use this
        // id, so there is only ever one notification to replace.
        private const val NOTIFICATION_ID = 1701

        @JvmStatic
        fun start(context: Context) {
            // startForegroundService requires the service to call startForeground soon after it
            // starts, which onCreate does before anything else.
            ContextCompat.startForegroundService(
                context,
                Intent(context, HealthConnectForegroundService::class.java)
            )
        }
    }
}
