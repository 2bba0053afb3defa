/*
 * Drives FallDetectionService with synthetic accelerometer events and checks what a fall leaves
 * behind: preferences, the alarm player, the alert notification and the event sent to Dart.
 * Further tests cover the edges of the fall rule, acknowledging with nothing pending, starting by
 * broadcast, restarting after a destroy nobody asked for, and the watchdog job.
 */
package com.eltedex.lakemedical

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder

class FallDetectionServiceTest : AppTest() {

    companion object {
        /** Sends accelerometer readings of the given magnitudes (m/s², along z) at the given times (ms). */
        fun readings(service: FallDetectionService, vararg readings: Pair<Long, Float>) {
            val sensorManager = shadowOf(service.getSystemService(SensorManager::class.java))
            // Each magnitude goes on z with x and y at zero, so the service's computed length
            // equals it; times are multiplied into nanoseconds, which the service divides back.
            readings.forEach { (time, magnitude) ->
                sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).first())
                    .setValues(floatArrayOf(0f, 0f, magnitude)).setTimestamp(time * 1_000_000).build())
            }
        }

        /**
         * Free fall of 1 at 10,000 ms and the impact 400 ms later, inside the 1000 ms window; an
         * impact of 30 grades medium and 40 grades high.
         */
        fun fall(service: FallDetectionService, impact: Float) = readings(service, 10_000L to 1f, 10_400L to impact)
    }

    private fun startService(): FallDetectionService {
        // Any action other than STOP_SERVICE starts watching; this one matches what MainActivity
        // sends.
        app.startForegroundService(Intent(app, FallDetectionService::class.java).setAction("com.eltedex.lakemedical.START_SERVICE"))
        ServiceHost.run()
        // The !! fails the test at once if no instance exists.
        return ServiceHost.get(FallDetectionService::class.java)!!
    }

    @Test
    fun freeFallThenImpactIsAFall() {
        launch()
        // Listening first gives the service an event sink; without one, no event would reach
        // toDart.
        messenger.listenFromDart("com.eltedex.lakemedical/native_events")
        fall(startService(), impact = 30f)

        val saved = prefs("fall_detection_prefs")
        assertTrue(saved.getBoolean("pending_fall_detected", false))
        assertEquals("medium", saved.getString("fall_severity", null))
        assertTrue(prefs("falldetect_prefs").getBoolean("open_fall_detection", false))
        // single() also proves that exactly one player was created.
        assertTrue(players.single().isPlaying && players.single().isLooping)

        // Id 2 is the fall alert.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2)
        assertEquals("Fall detected", shadowOf(notification).contentTitle)
        assertEquals(Notification.PRIORITY_HIGH, notification.priority)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertTrue(tap.getBooleanExtra("openCallInterface", false))

        // The event is the only message to Dart that is not a MethodCall.
        val event = messenger.toDart.single { it.second !is MethodCall }.second as Map<*, *>
        assertEquals(mapOf("type" to "fall_detected", "timestamp" to saved.getLong("fall_detection_timestamp", 0),
            "severity" to "medium"), event)
    }

    @Test
    fun fallRuleNeedsFreeFallThenImpactWithinOneSecond() {
        val service = startService()
        // 9.8 is not a free fall, so the 30 that follows has nothing to pair with.
        readings(service, 1_000L to 9.8f, 1_100L to 30f)
        // The readings are 1001 ms apart, one past the window.
        readings(service, 2_000L to 1f, 3_001L to 30f)
        // Inside the window, but 20 is below the impact threshold of 25.
        readings(service, 5_000L to 1f, 5_500L to 20f)
        assertFalse(prefs("fall_detection_prefs").getBoolean("pending_fall_detected", false))

        // The fresh free fall at 10,000 ms pairs with 40 at 10,400 ms, and 40 is above 35.
        fall(service, impact = 40f)
        assertEquals("high", prefs("fall_detection_prefs").getString("fall_severity", null))
    }

    @Test
    fun acknowledgeWithNothingPendingChangesNothing() {
        startService()
        app.sendBroadcast(Intent("com.eltedex.lakemedical.ACKNOWLEDGE_FALL"))
        idle()
        // The default is true, so this passes only if the receiver stored false.
        assertFalse(prefs("fall_detection_prefs").getBoolean("pending_fall_detected", true))
        // Acknowledging never stops watching.
        assertTrue(FallDetectionService.isServiceRunning())
    }

    @Test
    fun fallBroadcastStartsTheServiceOnlyWhenDartEnabledIt() {
        // Dart's enabled flag, kept in FlutterSharedPreferences under the flutter. prefix, is not
        // set yet, so no start is expected.
        app.sendBroadcast(Intent(FallEventReceiver.ACTION_FALL_DETECTED))
        idle()
        assertNull(nextStartedService())
        prefs("FlutterSharedPreferences").edit().putBoolean("flutter.fall_detection_enabled", true).commit()
        app.sendBroadcast(Intent(FallEventReceiver.ACTION_FALL_DETECTED))
        idle()
        assertEquals("com.eltedex.lakemedical.START_SERVICE", nextStartedService()?.action)
    }

    @Test
    fun serviceKilledWithoutAStopIsRestarted() {
        prefs("FlutterSharedPreferences").edit().putBoolean("flutter.fall_detection_enabled", true).commit()
        startService()
        // Destroyed without STOP_SERVICE, so onDestroy broadcasts to ServiceRestarter.
        ServiceHost.destroy(FallDetectionService::class.java.name)
        assertFalse(FallDetectionService.isServiceRunning())
        // Runs the start that the restart requested.
        ServiceHost.run()
        assertTrue(FallDetectionService.isServiceRunning())
    }

    @Test
    fun watchdogJobRestartsTheServiceForAPatient() {
        startService()
        val scheduler = app.getSystemService(JobScheduler::class.java)
        // Exactly one job, because every start schedules under the same id.
        val job = scheduler.allPendingJobs.single()
        assertEquals(FallDetectionJobService::class.java.name, job.service.className)
        assertTrue(job.isPeriodic)

        prefs("FlutterSharedPreferences").edit().putBoolean("flutter.fall_detection_enabled", true)
            .putString("flutter.user_id", "u1").putString("flutter.user_group", "16").commit()
        // Drains the start left by startService, so the next check sees only the job's start.
        nextStartedService()
        Robolectric.buildService(FallDetectionJobService::class.java).create().get().onStartJob(null)
        assertNotNull(nextStartedService())

        app.startService(Intent(app, FallDetectionService::class.java).setAction("com.eltedex.lakemedical.STOP_SERVICE"))
        ServiceHost.run()
        // The STOP_SERVICE branch cancels the watchdog by its id.
        assertTrue(scheduler.allPendingJobs.isEmpty())
    }
}
