/*
 * Runs one SpeechRecognizer per instance in a listen loop. onStartCommand puts the service in the
 * foreground and records voice_service_enabled, and it creates the recognizer and starts the first
 * listen only when none exists yet. Every onResults and onError call starts the next listen, so
 * only onDestroy ends the loop, and it also clears the flag. A matching phrase leaves both the
 * open_alexa_calling flag and an openAlexaCalling extra for MainActivity.
 */
package com.eltedex.lakemedical

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * Foreground service that listens for voice commands. A phrase with "alexa" opens the Alexa
 * calling screen through MainActivity, with the falldetect_prefs flag as its fallback. It keeps
 * listening after every result or error until it is destroyed.
 */
class VoiceService : Service(), RecognitionListener {

    companion object {
        private const val TAG = "VoiceService"
        private const val CHANNEL_ID = "voice_service"
        /**
         * Id 3, distinct from the fall service's 1 and 2.
         */
        private const val NOTIFICATION_ID = 3
    }

    /**
     * Null before the first start and after destroy; while it is set, the listen loop is running.
     */
    private var recognizer: SpeechRecognizer? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Voice commands", NotificationManager.IMPORTANCE_LOW))
        startForeground(NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Voice commands active")
            .setContentText("Say \"Alexa\" to call")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .build())
        // Read by BootReceiver after a reboot.
        getSharedPreferences("falldetect_prefs", MODE_PRIVATE).edit()
            .putBoolean("voice_service_enabled", true).apply()
        // A repeat start leaves the running loop alone instead of creating a second recognizer.
        if (recognizer == null) {
            // The listener is attached before the first startListening, so no callback from that
            // session is lost.
            recognizer = SpeechRecognizer.createSpeechRecognizer(this).also { it.setRecognitionListener(this) }
            listen()
        }
        return START_STICKY
    }

    private fun listen() {
        // The free-form model returns any phrase as text, and matching happens afterwards in
        // onResults.
        recognizer?.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM))
    }

    override fun onResults(results: Bundle?) {
        // A null bundle or a missing list becomes empty, so nothing matches and listening simply
        // restarts.
        val phrases = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty()
        Log.d(TAG, "Recognised: $phrases")
        // Case-insensitive substring match on every candidate, not only the first, so "Call Alexa
        // now" counts.
        if (phrases.any { it.contains("alexa", ignoreCase = true) }) {
            // Written before the activity starts, so MainActivity can still find the request if
            // the extra does not reach it.
            getSharedPreferences("falldetect_prefs", MODE_PRIVATE).edit()
                .putBoolean("open_alexa_calling", true).apply()
            startActivity(Intent(this, MainActivity::class.java).apply {
                // NEW_TASK is required to start an activity from a service context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra("openAlexaCalling", true)
            })
        }
        // Restarts after every result, whether or not it matched.
        listen()
    }

    override fun onError(error: Int) {
        Log.d(TAG, "Recognition error $error, listening again")
        // Any error code leads straight to another listen.
        listen()
    }

    override fun onReadyForSpeech(params: Bundle?) {}
    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}
    override fun onPartialResults(partialResults: Bundle?) {}
    override fun onEvent(eventType: Int, params: Bundle?) {}

    override fun onDestroy() {
        // Once recognizer is null, listen() does nothing, so late callbacks cannot restart the
        // loop.
        recognizer?.stopListening()
        recognizer?.destroy()
        recognizer = null
        // Marks voice as off for BootReceiver, which reads this flag.
        getSharedPreferences("falldetect_prefs", MODE_PRIVATE).edit()
            .putBoolean("voice_service_enabled", false).apply()
        super.onDestroy()
    }
}
