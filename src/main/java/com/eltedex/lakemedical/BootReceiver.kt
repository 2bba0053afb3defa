/*
 * Restarts the app's background services once the device finishes booting, handling both the
 * standard boot broadcast and the quick-boot power-on action. Fall detection is started first and
 * the voice service second. Each start sits in its own try/catch, so a failure in one still lets
 * the other run. Both decisions read the private "falldetect_prefs" file with unprefixed keys, not
 * the Flutter preferences file that the job service and fall event receiver read.
 */
package com.eltedex.lakemedical

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BootReceiver : BroadcastReceiver() {
    
    companion object {
        private const val TAG = "BootReceiver"
    }
    
    /**
     * Any other action matches no branch of the when and does nothing.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON" -> {
                Log.d(TAG, "Device booted, checking if fall detection should start")
                startFallDetectionService(context)
                startVoiceService(context)
            }
        }
    }
    
    private fun startFallDetectionService(context: Context) {
        try {
            val prefs = context.getSharedPreferences("falldetect_prefs", Context.MODE_PRIVATE)
            val wasEnabled = prefs.getBoolean("fall_detection_enabled", false)
            val userId = prefs.getString("user_id", null)
            val userGroup = prefs.getString("user_group", null)
            Log.d(TAG, "Boot check: wasEnabled=$wasEnabled, userId=$userId, userGroup=$userGroup")
            // All three conditions must hold: the saved flag is true, a user id exists, and the
            // group is "patient" or "16". For example, enabled with group "doctor" leaves the
            // service off, and a missing flag counts as false.
            if (wasEnabled && userId != null && (userGroup == "patient" || userGroup == "16")) {
                Log.d(TAG, "Starting fall detection service after boot (patient logged in)")
                val serviceIntent = Intent(context, FallDetectionService::class.java)
                // This is the same START_SERVICE action that FallDetectionJobService and
                // FallEventReceiver send.
                serviceIntent.action = "com.eltedex.lakemedical.START_SERVICE"
                context.startForegroundService(serviceIntent)
                Log.d(TAG, "Fall detection service started successfully after boot")
            } else {
                Log.d(TAG, "Fall detection not started after boot - not enabled or no patient logged in")
            }
        } catch (e: Exception) {
            // Only the message is logged, and the exception is swallowed so that startVoiceService
            // still runs.
            Log.e(TAG, "Error starting fall detection service: ${e.message}")
        }
    }
    
    private fun startVoiceService(context: Context) {
        try {
            val prefs = context.getSharedPreferences("falldetect_prefs", Context.MODE_PRIVATE)
            // Unlike fall detection, a missing key defaults to true, and there is no user or group
            // check. The voice service therefore starts after boot unless it was explicitly turned
            // off.
            val wasVoiceServiceEnabled = prefs.getBoolean("voice_service_enabled", true) // 默认为true
            
            if (wasVoiceServiceEnabled) {
                Log.d(TAG, "Starting voice service after boot")
                val voiceServiceIntent = Intent(context, VoiceService::class.java)
                // This intent carries no action, unlike the fall detection intent.
                context.startForegroundService(voiceServiceIntent)
                Log.d(TAG, "Voice service started successfully after boot")
            } else {
                Log.d(TAG, "Voice service not enabled, not starting after boot")
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error starting voice service: ${e.message}")
        }
    }
}
