/*
 * Arms fall watching on each non-stop start and tears it down on destroy. onStartCommand registers
 * the accelerometer listener, the acknowledge receiver and a periodic watchdog job, once per
 * instance, guarded by listening. onSensorChanged keeps the time of the last free-fall reading in
 * freeFallAt and hands a matching impact to onFallDetected, which writes two preference files,
 * starts the companion's alarm player, posts the alert and emits to eventSink. State that must
 * outlive an instance (running, the alarm player, the Dart channels) sits in the companion, so
 * callers reach it without a service object. A STOP_SERVICE start sets stopRequested before
 * stopSelf, and that flag decides whether onDestroy broadcasts to ServiceRestarter.
 */
package com.eltedex.lakemedical

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.MediaPlayer
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import kotlin.math.sqrt

/**
 * Foreground service that watches the accelerometer for a fall: a free-fall reading followed
 * shortly by an impact. A fall is saved for Dart, sounds the alarm, posts a notification that
 * opens the call screen and is sent to Dart's event sink. The STOP_SERVICE action stops it; any
 * other start (re)starts the watch.
 */
class FallDetectionService : Service(), SensorEventListener {

    companion object {
        private const val TAG = "FallDetectionService"
        /**
         * Only an intent with exactly this action stops the service; any other action, or a null
         * intent, takes the start path.
         */
        private const val ACTION_STOP = "com.eltedex.lakemedical.STOP_SERVICE"
        /**
         * The acknowledge receiver is registered as not exported, so only broadcasts sent from
         * inside this app reach it.
         */
        private const val ACTION_ACKNOWLEDGE_FALL = "com.eltedex.lakemedical.ACKNOWLEDGE_FALL"
        private const val SERVICE_CHANNEL_ID = "fall_detection_service"
        private const val ALERT_CHANNEL_ID = "fall_detection_alerts"
        /**
         * Notification ids: 1 is the ongoing watch notice and 2 the fall alert, which the
         * acknowledge receiver cancels.
         */
        private const val SERVICE_NOTIFICATION_ID = 1
        private const val FALL_NOTIFICATION_ID = 2
        /**
         * Job ids are separate from notification ids, so sharing the value 1 does not clash; the
         * stop path cancels the job by this id.
         */
        private const val WATCHDOG_JOB_ID = 1
        /**
         * 15 × 60 × 1000 = 900,000 ms, the watchdog job's period.
         */
        private const val WATCHDOG_INTERVAL_MS = 15 * 60 * 1000L
        // Acceleration magnitudes in m/s²: near 0 in free fall, far above gravity (9.81) on impact.
        private const val FREE_FALL_THRESHOLD = 3f
        /**
         * A reading must be above 25 to count as an impact; above 35 it is graded high, so 30
         * gives medium and 40 gives high.
         */
        private const val IMPACT_THRESHOLD = 25f
        private const val HIGH_IMPACT_THRESHOLD = 35f
        /**
         * Largest gap, in sensor milliseconds, from the last free-fall reading to the impact: 400
         * ms qualifies, 1001 ms does not.
         */
        private const val FALL_WINDOW_MS = 1000L

        // Set and cleared by NativeFallDetectionPlugin; events reach Dart through eventSink.
        var methodChannel: MethodChannel? = null
        var eventChannel: EventChannel? = null
        var eventSink: EventChannel.EventSink? = null

        /**
         * Shared by every instance and read through isServiceRunning; true from the first non-stop
         * start until onDestroy.
         */
        private var running = false
        /**
         * One alarm player for the process, created on first play and set back to null on release
         * so the next play builds a fresh one.
         */
        private var alarmPlayer: MediaPlayer? = null

        fun isServiceRunning(): Boolean = running

        /** Plays the alarm, looping, through one player held here, so no service instance is needed. */
        fun playAlarmStatic(context: Context) {
            // Reuses the held player, so repeated plays never create a second one;
            // MediaPlayer.create returns null when it fails, which the null-safe calls and the log
            // line tolerate.
            if (alarmPlayer == null) {
                alarmPlayer = MediaPlayer.create(context.applicationContext, R.raw.alarm)
                alarmPlayer?.isLooping = true
            }
            alarmPlayer?.start()
            Log.d(TAG, "Alarm playing: ${alarmPlayer != null}")
        }

        /**
         * With no player this does nothing, so it can be called any number of times.
         */
        fun stopAlarmStatic() {
            alarmPlayer?.stop()
            alarmPlayer?.release()
            alarmPlayer = null
        }
    }

    /**
     * True while the sensor listener and acknowledge receiver are registered; it stops repeat
     * starts from registering twice and onDestroy from unregistering what was never registered.
     */
    private var listening = false
    /**
     * Set only by a STOP_SERVICE start; onDestroy reads it to choose between a quiet stop and a
     * restart broadcast.
     */
    private var stopRequested = false
    // Sensor time (ms) of the latest free-fall reading, or null when none is waiting for an impact.
    private var freeFallAt: Long? = null

    /**
     * Lives and dies with the sensor listener, so acknowledging works only while watching. It
     * silences the alarm, clears the pending flag and removes the fall alert; the service keeps
     * running.
     */
    private val acknowledgeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "Fall acknowledged")
            stopAlarmStatic()
            getSharedPreferences("fall_detection_prefs", MODE_PRIVATE).edit()
                .putBoolean("pending_fall_detected", false).apply()
            getSystemService(NotificationManager::class.java).cancel(FALL_NOTIFICATION_ID)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop branch works even on an instance that never started watching, because onDestroy
        // unregisters only when listening is true.
        if (intent?.action == ACTION_STOP) {
            Log.d(TAG, "Stop requested")
            // Asked for, so onDestroy sends no restart broadcast and the watchdog is cancelled.
            stopRequested = true
            getSystemService(JobScheduler::class.java).cancel(WATCHDOG_JOB_ID)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            // Not sticky, so the system does not recreate the service after this requested stop.
            return START_NOT_STICKY
        }
        running = true
        // Runs on every start, including repeats, which just refreshes the same ongoing
        // notification id 1.
        startForeground(SERVICE_NOTIFICATION_ID, buildNotification(SERVICE_CHANNEL_ID, "Fall detection active",
            "Watching for falls", NotificationManager.IMPORTANCE_LOW).setOngoing(true).build())
        // A repeat start only refreshes the foreground notice; the listener, receiver and job are
        // set up once per instance.
        if (!listening) {
            listening = true
            val sensorManager = getSystemService(SensorManager::class.java)
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME)
            registerReceiver(acknowledgeReceiver, IntentFilter(ACTION_ACKNOWLEDGE_FALL), RECEIVER_NOT_EXPORTED)
            // Scheduling under the same id replaces any earlier job, so restarts still leave one
            // watchdog.
            val watchdog = JobInfo.Builder(WATCHDOG_JOB_ID, ComponentName(this, FallDetectionJobService::class.java))
                .setPeriodic(WATCHDOG_INTERVAL_MS)
                .build()
            getSystemService(JobScheduler::class.java).schedule(watchdog)
            Log.d(TAG, "Fall detection started")
        }
        // Sticky, so after a kill the system may recreate the service with a null intent, which
        // takes this start branch.
        return START_STICKY
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Takes the first three values, x, y and z in m/s².
        val (x, y, z) = event.values
        // Only the vector's length matters, not its direction: (0, 0, 30) gives 30, while a phone
        // at rest reads about 9.81.
        val magnitude = sqrt(x * x + y * y + z * z)
        // Event timestamps are nanoseconds; dividing by 1,000,000 puts them in the milliseconds
        // FALL_WINDOW_MS uses.
        val time = event.timestamp / 1_000_000
        // Read before any update so the impact check sees the free-fall time as it was before this
        // reading.
        val freeFall = freeFallAt
        // Each free-fall reading moves the start forward, so the window counts from the last one.
        // Free fall at 10,000 ms and 30 m/s² at 10,400 ms is a fall; the same impact at 11,001 ms
        // is not, and freeFallAt then stays set.
        if (magnitude < FREE_FALL_THRESHOLD) {
            freeFallAt = time
        } else if (magnitude > IMPACT_THRESHOLD && freeFall != null && time - freeFall <= FALL_WINDOW_MS) {
            // Cleared before reporting, so one free fall yields at most one fall even if more hard
            // readings follow.
            freeFallAt = null
            onFallDetected(if (magnitude > HIGH_IMPACT_THRESHOLD) "high" else "medium")
        }
    }

    /**
     * Accuracy changes are ignored; every reading is judged the same way.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private fun onFallDetected(severity: String) {
        Log.d(TAG, "Fall detected, severity $severity")
        // Wall-clock time, not sensor time; this one value goes into both the preferences and the
        // event.
        val timestamp = System.currentTimeMillis()
        // Read back by the plugin's getPendingFallStatus.
        getSharedPreferences("fall_detection_prefs", MODE_PRIVATE).edit()
            .putBoolean("pending_fall_detected", true)
            .putLong("fall_detection_timestamp", timestamp)
            .putString("fall_severity", severity)
            .apply()
        // MainActivity's fallback when the notification tap does not reach it.
        getSharedPreferences("falldetect_prefs", MODE_PRIVATE).edit()
            .putBoolean("open_fall_detection", true).apply()
        // Goes through the companion player, so onDestroy leaves the alarm playing and anyone
        // holding the class can stop it.
        playAlarmStatic(this)

        val openCall = Intent(this, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a service; SINGLE_TOP hands the intent
            // to a MainActivity already on top instead of stacking a second copy.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("openCallInterface", true)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
        // extras; auto-cancel removes the alert once it is tapped.
        val notification = buildNotification(ALERT_CHANNEL_ID, "Fall detected", "Tap to open the call screen",
            NotificationManager.IMPORTANCE_HIGH)
            .setContentIntent(PendingIntent.getActivity(this, 0, openCall,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .build()
        getSystemService(NotificationManager::class.java).notify(FALL_NOTIFICATION_ID, notification)

        // With no Dart listener the sink is null and no event is sent; the stored preferences
        // still record the fall.
        eventSink?.success(mapOf("type" to "fall_detected", "timestamp" to timestamp, "severity" to severity))
    }

    /**
     * Creates the channel, named after the title, before building, so each of the two channels
     * exists before its first post.
     */
    private fun buildNotification(channelId: String, title: String, text: String, importance: Int): NotificationCompat.Builder {
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(channelId, title, importance))
        return NotificationCompat.Builder(this, channelId)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
    }

    /** Destroyed without a STOP request (killed or stopped from outside): ServiceRestarter may restart it. */
    override fun onDestroy() {
        // Unregisters only what onStartCommand registered; unregistering a receiver that was never
        // registered would throw.
        if (listening) {
            getSystemService(SensorManager::class.java).unregisterListener(this)
            unregisterReceiver(acknowledgeReceiver)
            listening = false
        }
        // Cleared on every destroy, so isServiceRunning is false even when a restart is about to
        // follow.
        running = false
        if (!stopRequested) {
            Log.d(TAG, "Destroyed without a stop request, asking ServiceRestarter")
            sendBroadcast(Intent(this, ServiceRestarter::class.java))
        }
        super.onDestroy()
    }
}
