/*
 * Exercises the native_service channel that NativeFallDetectionPlugin serves. It covers starting,
 * stopping and reporting the service, storing Dart's enabled flag, the pending fall status and its
 * acknowledgement, the shared alarm, battery-optimisation and background-activity checks and
 * requests, the Alexa calling flag, and how the event sink and the channels are set and cleared.
 * Falls come from FallDetectionServiceTest.fall, so the service under test is real.
 */
package com.eltedex.lakemedical

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaPlayer

class NativeFallDetectionPluginTest : AppTest() {

    /**
     * These methods reply with maps; the cast fails the test if a reply is not a map.
     */
    private fun status(method: String) = dart("native_service", method).value as Map<*, *>

    @Test
    fun nativeServiceStartsStopsAndReportsTheService() {
        launch()
        assertEquals(mapOf("status" to "started", "success" to true), dart("native_service", "startNativeService").value)
        // Starting also records fall_detection_enabled in falldetect_prefs, the file MainActivity
        // reads when it resumes.
        assertTrue(prefs("falldetect_prefs").getBoolean("fall_detection_enabled", false))
        ServiceHost.run()
        assertEquals(true, status("getServiceStatus")["isRunning"])

        assertEquals(mapOf("status" to "stopped", "success" to true), dart("native_service", "stopNativeService").value)
        assertFalse(prefs("falldetect_prefs").getBoolean("fall_detection_enabled", true))
        ServiceHost.run()
        assertEquals(false, status("getServiceStatus")["isRunning"])
    }

    @Test
    fun enabledFlagIsStoredForDart() {
        launch()
        dart("native_service", "setFallDetectionEnabledNative", mapOf("enabled" to true))
        assertTrue(prefs("FlutterSharedPreferences").getBoolean("flutter.fall_detection_enabled", false))
        // A call without enabled stores false.
        dart("native_service", "setFallDetectionEnabledNative", emptyMap<String, Any>())
        assertFalse(prefs("FlutterSharedPreferences").getBoolean("flutter.fall_detection_enabled", true))
    }

    @Test
    fun pendingFallIsReportedAndAcknowledged() {
        launch()
        // Defaults before any fall: nothing pending, timestamp 0, severity unknown and no alarm
        // playing.
        assertEquals(mapOf("hasPendingFall" to false, "timestamp" to 0L, "severity" to "unknown", "isAlarmPlaying" to false),
            status("getPendingFallStatus"))
        dart("main", "startFallDetectionService")
        ServiceHost.run()
        val service = ServiceHost.get(FallDetectionService::class.java)!!
        FallDetectionServiceTest.fall(service, impact = 30f)
        assertEquals(true, status("getPendingFallStatus")["hasPendingFall"])

        // The method name is matched as written, in lower case.
        assertEquals(true, status("acknowledgefall")["acknowledged"])
        // Runs posted work, such as broadcast delivery, before the status is read again.
        idle()
        assertEquals(false, status("getPendingFallStatus")["hasPendingFall"])
        // State END means the player was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2))
    }

    @Test
    fun alarmStartsOnceAndStopReleasesIt() {
        launch()
        assertEquals(true, dart("native_service", "startAlarm").value)
        // A second start reuses the held player, so players still has only one entry.
        assertEquals(true, dart("native_service", "startAlarm").value)
        val player = players.single()
        assertTrue(player.isLooping && player.isPlaying)
        assertEquals(true, dart("native_service", "stopAlarm").value)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)

        dart("native_service", "startAlarm")
        // Destroying the activity detaches the engine.
        activity.pause().stop().destroy()
        assertEquals("detaching the engine releases the alarm", ShadowMediaPlayer.State.END, shadowOf(players.last()).state)
    }

    @Test
    fun batteryOptimisationIsCheckedAndRequested() {
        launch()
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        assertEquals(mapOf("isIgnoring" to false), dart("native_service", "checkBatteryOptimization").value)

        // The manufacturer is set so that the OEM-specific branch is taken.
        ShadowBuild.setManufacturer("Xiaomi")
        // The type reports that both the OEM screen and the standard request were opened.
        assertEquals(mapOf("requested" to true, "type" to "OEM_and_standard"),
            dart("native_service", "requestBatteryOptimization").value)
        // Robolectric hands back the latest start first: the system request came after the OEM screen.
        val request = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:${app.packageName}", request.dataString)
        // The OEM screen was started first, so it comes out second here.
        assertEquals("com.miui.securitycenter", shadowOf(app).nextStartedActivity.component!!.packageName)

        power.setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(mapOf("isIgnoring" to true), dart("native_service", "checkBatteryOptimization").value)
        // Once the app is whitelisted, nothing is requested and no screen opens.
        assertEquals(mapOf("requested" to false, "reason" to "Already whitelisted"),
            dart("native_service", "requestBatteryOptimization").value)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun backgroundActivityPermissionIsCheckedRequestedAndNotified() {
        launch()
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // Allowed while battery optimisation is ignored and background use is not restricted.
        assertEquals(true, dart("native_service", "checkBackgroundActivityPermission").value)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setBackgroundRestricted(true)
        // A background restriction alone turns the answer false.
        assertEquals(false, dart("native_service", "checkBackgroundActivityPermission").value)

        assertEquals(true, status("requestBackgroundActivityPermission")["requested"])
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)

        // Notification 9999 opens the app's details settings.
        assertEquals(mapOf("shown" to true), dart("native_service", "showBackgroundActivityNotification").value)
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotification(9999)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            shadowOf(notification.contentIntent).savedIntent.action)
    }

    @Test
    fun alexaCallingFlagIsReadAndCleared() {
        launch()
        assertEquals(false, dart("native_service", "checkAlexaCallingFlag").value)
        prefs("falldetect_prefs").edit().putBoolean("open_alexa_calling", true).commit()
        assertEquals(true, dart("native_service", "checkAlexaCallingFlag").value)
        // Clearing answers true, and the next check reads false.
        assertEquals(true, dart("native_service", "clearAlexaCallingFlag").value)
        assertEquals(false, dart("native_service", "checkAlexaCallingFlag").value)
    }

    @Test
    fun eventListenerReachesTheServiceUntilCancelledOrDetached() {
        launch()
        messenger.listenFromDart("com.eltedex.lakemedical/native_events")
        assertNotNull(FallDetectionService.eventSink)
        // Cancelling from Dart drops the sink.
        messenger.cancelFromDart("com.eltedex.lakemedical/native_events")
        assertNull(FallDetectionService.eventSink)

        messenger.listenFromDart("com.eltedex.lakemedical/native_events")
        assertNotNull(FallDetectionService.methodChannel)
        // Detaching clears the sink and both channels, so a later fall sends no event.
        activity.pause().stop().destroy()
        assertNull(FallDetectionService.eventSink)
        assertNull(FallDetectionService.methodChannel)
        assertNull(FallDetectionService.eventChannel)
    }
}
