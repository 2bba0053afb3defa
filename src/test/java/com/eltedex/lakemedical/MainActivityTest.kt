/*
 * Exercises MainActivity from the Dart side. It covers the main channel's service start and stop,
 * the launch extras, the delayed navigation calls for Alexa calling and the call screen (by
 * intent, new intent or preference flag), the service start on resume for a patient, the file
 * picker and the alarm. Timing checks use idleSinceLaunch, so they count from the launch and not
 * from the moment the test reaches the assertion.
 */
package com.eltedex.lakemedical

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor

class MainActivityTest : AppTest() {

    @Test
    fun mainChannelStartsAndStopsFallDetection() {
        launch()
        // The reply is true once the start is requested; the service is checked only after
        // ServiceHost.run.
        assertEquals(true, dart("main", "startFallDetectionService").value)
        // Peeking leaves the intent queued, unlike nextStartedService.
        assertEquals("com.eltedex.lakemedical.START_SERVICE", shadowOf(app).peekNextStartedService().action)
        ServiceHost.run()
        assertTrue(FallDetectionService.isServiceRunning())
        // 1 is the ongoing watch notice.
        assertEquals(1, shadowOf(ServiceHost.get(FallDetectionService::class.java)).lastForegroundNotificationId)

        assertEquals(true, dart("main", "stopFallDetectionService").value)
        assertEquals("com.eltedex.lakemedical.STOP_SERVICE", shadowOf(app).peekNextStartedService().action)
        ServiceHost.run()
        assertFalse(FallDetectionService.isServiceRunning())
        // A requested stop leaves no instance, because stopRequested keeps onDestroy from asking
        // for a restart.
        assertNull("a requested stop is not restarted", ServiceHost.get(FallDetectionService::class.java))
    }

    @Test
    fun getInitialIntentSendsLaunchExtras() {
        launch(Intent().putExtra("openAlexaCalling", true).putExtra("sessionId", "s-1"))
        assertEquals(mapOf("openAlexaCalling" to true, "sessionId" to "s-1"), dart("main", "getInitialIntent").value)
        launch()
        // A plain launch still answers with both keys, false and null.
        assertEquals(mapOf("openAlexaCalling" to false, "sessionId" to null), dart("main", "getInitialIntent").value)
    }

    @Test
    fun alexaCallingOpensAfterTheDelay() {
        launch(Intent().putExtra("openAlexaCalling", true))
        // 999 ms after launch nothing has been sent; at 1000 ms the request appears.
        idleSinceLaunch(999)
        assertEquals(emptyList<String>(), navigation())
        idleSinceLaunch(1000)
        assertTrue(navigation().isNotEmpty() && navigation().all { it == "openAlexaCalling" })
        val sent = navigation().size
        // A pause and resume must not repeat the request.
        activity.pause().resume()
        idle(1000)
        assertEquals("a resume does not send it again", sent, navigation().size)

        launch()
        // Delivered as a new intent to the running activity, the request is sent exactly once
        // within 1000 ms.
        activity.newIntent(Intent().putExtra("openAlexaCalling", true))
        idle(1000)
        assertEquals(listOf("openAlexaCalling"), navigation())

        prefs("falldetect_prefs").edit().putBoolean("open_alexa_calling", true).commit()
        launch()
        // The flag is cleared during the launch itself, before any idling.
        assertFalse(prefs("falldetect_prefs").getBoolean("open_alexa_calling", true))
        idle(1000)
        assertEquals(listOf("openAlexaCalling"), navigation())
    }

    @Test
    fun callScreenOpensAfterAFall() {
        launch()
        activity.newIntent(Intent().putExtra("openCallInterface", true))
        idle(1000)
        assertEquals(listOf("openCallInterface"), navigation())

        prefs("falldetect_prefs").edit().putBoolean("open_fall_detection", true).commit()
        launch()
        assertFalse(prefs("falldetect_prefs").getBoolean("open_fall_detection", true))
        // The call screen requested through the flag follows 100 ms after launch, not 99.
        idleSinceLaunch(99)
        assertEquals(emptyList<String>(), navigation())
        idleSinceLaunch(100)
        assertEquals(listOf("openCallInterface"), navigation())
    }

    @Test
    fun resumeKeepsFallDetectionRunningForAPatient() {
        val prefs = prefs("falldetect_prefs")
        prefs.edit().putBoolean("fall_detection_enabled", true).putString("user_id", "u1")
            .putString("user_group", "carer").commit()
        launch()
        assertNull(nextStartedService())

        prefs.edit().putString("user_group", "patient").commit()
        launch()
        assertEquals("com.eltedex.lakemedical.START_SERVICE", shadowOf(app).peekNextStartedService().action)
        ServiceHost.run()
        activity.pause().resume()
        // Once the service runs, a resume starts nothing more.
        assertNull("already running", nextStartedService())
    }

    @Test
    fun pickFileAnswersWithTheFileName() {
        launch()
        val shadow = shadowOf(activity.get())

        val named = dart("file_picker", "pickFile")
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, request.intent.action)
        // The call stays unanswered until the chooser returns a result.
        assertFalse(named.answered)
        val picked = Uri.parse("content://docs/document/7")
        // A cursor for the content URI whose display-name column holds report.pdf; every other
        // column reads as missing.
        shadowOf(app.contentResolver).setCursor(picked, object : BaseCursor() {
            override fun moveToFirst() = true
            override fun getColumnIndex(columnName: String) = if (columnName == OpenableColumns.DISPLAY_NAME) 0 else -1
            override fun getString(columnIndex: Int) = "report.pdf"
            override fun close() {}
        })
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals("report.pdf", named.value)

        val path = dart("file_picker", "pickFile")
        // A file URI is answered with its last path segment.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("file:///storage/docs/notes.txt")))
        assertEquals("notes.txt", path.value)

        val cancelled = dart("file_picker", "pickFile")
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // Cancelling still answers, with null, so the Dart call completes.
        assertTrue(cancelled.answered)
        assertNull(cancelled.value)
    }

    @Test
    fun playAlarmLoopsTheAlarmSound() {
        launch()
        assertTrue(dart("alarm", "playAlarm").answered)
        // The alarm channel also produces one looping, playing player.
        assertEquals(1, players.size)
        assertTrue(players[0].isLooping && players[0].isPlaying)
    }
}
