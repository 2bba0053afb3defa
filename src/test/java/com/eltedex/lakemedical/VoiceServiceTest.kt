/*
 * Tests the voice service under Robolectric through the shared AppTest helpers. The first test
 * starts the service with a dart call on voice_service, lets ServiceHost run the start, feeds
 * faked speech results, and checks whether MainActivity is asked to open Alexa calling. The second
 * test sends boot broadcasts and checks which single service start each set of stored prefs leads
 * to.
 */
package com.eltedex.lakemedical

import android.content.Intent
import android.os.Bundle
import android.speech.SpeechRecognizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

class VoiceServiceTest : AppTest() {

    /**
     * Feeds one phrase as the result of the newest recognizer, which is the one the running
     * service holds at that moment.
     */
    private fun heard(phrase: String) = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(phrase)) })

    @Test
    fun voiceCommandWithAlexaOpensAlexaCalling() {
        launch()
        assertEquals(true, dart("voice_service", "startVoiceService").value)
        // Robolectric only records the start, so ServiceHost must run it before the pref can read
        // true.
        ServiceHost.run()
        assertTrue(prefs("falldetect_prefs").getBoolean("voice_service_enabled", false))

        heard("hello there")
        // A phrase without Alexa must start nothing; the next phrase checks a mixed-case match
        // inside a sentence.
        assertNull(shadowOf(app).nextStartedActivity)
        heard("Call ALEXA please")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertTrue(opened.getBooleanExtra("openAlexaCalling", false))
        assertTrue(prefs("falldetect_prefs").getBoolean("open_alexa_calling", false))

        // Kept before stopping so its shadow can still be checked once the service is destroyed.
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        assertEquals(true, dart("voice_service", "stopVoiceService").value)
        ServiceHost.run()
        assertTrue(shadowOf(recognizer).isDestroyed)
        assertFalse(prefs("falldetect_prefs").getBoolean("voice_service_enabled", true))
    }

    @Test
    fun bootStartsWhatThePrefsAskFor() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertEquals(VoiceService::class.java.name, nextStartedService()?.component?.className)
        assertNull(nextStartedService())

        prefs("falldetect_prefs").edit().putBoolean("fall_detection_enabled", true).putString("user_id", "u1")
            .putString("user_group", "patient").putBoolean("voice_service_enabled", false).commit()
        // With fall detection on and voice off, exactly one start is expected, carrying the
        // START_SERVICE action.
        app.sendBroadcast(Intent("android.intent.action.QUICKBOOT_POWERON"))
        idle()
        assertEquals("com.eltedex.lakemedical.START_SERVICE", nextStartedService()?.action)
        assertNull(nextStartedService())
    }
}
