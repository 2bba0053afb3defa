/*
 * Restarts FallDetectionService as a foreground service with the START action when a broadcast
 * arrives, but only if fall detection is switched on. It reads the flag from Flutter's
 * shared_preferences storage, with its "flutter." key prefix, not from falldetect_prefs. Errors
 * are logged and swallowed.
 */
package com.eltedex.lakemedical

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class ServiceRestarter : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            if (context == null) {
                Log.e("ServiceRestarter", "Context is null in onReceive")
                return
            }
            
            Log.d("ServiceRestarter", "Broadcast received to restart service")
            
            val sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val isEnabled = sharedPreferences.getBoolean("flutter.fall_detection_enabled", false)
            Log.d("ServiceRestarter", "fall_detection_enabled: $isEnabled")
            if (!isEnabled) {
                Log.d("ServiceRestarter", "Fall detection is OFF, not restarting service")
                return
            }
            val serviceIntent = Intent(context, FallDetectionService::class.java)
            serviceIntent.action = "com.eltedex.lakemedical.START_SERVICE"
            // A missing flag counts as off.
            context.startForegroundService(serviceIntent)
        } catch (e: Exception) {
            Log.e("ServiceRestarter", "Error restarting service: ${e.message}")
        }
    }
}
