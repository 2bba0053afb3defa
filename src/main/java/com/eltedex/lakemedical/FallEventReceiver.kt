/*
 * Starts FallDetectionService in the foreground when the fall-detected broadcast arrives, but only
 * while the fall detection setting saved by the Flutter side is on.
 */
package com.eltedex.lakemedical

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class FallEventReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "FallEventReceiver"
        const val ACTION_FALL_DETECTED = "com.eltedex.lakemedical.FALL_DETECTED"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return
        try {
            val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            // A missing key reads as false, so detection stays off until the app saves the
            // setting.
            val enabled = prefs.getBoolean("flutter.fall_detection_enabled", false)
            Log.d(TAG, "fall_detection_enabled: $enabled")
            if (!enabled) {
                Log.d(TAG, "Fall detection is OFF, not starting service")
                return
            }
            if (intent?.action == ACTION_FALL_DETECTED) {
                Log.d(TAG, "Received FALL_DETECTED broadcast, starting service if needed")
                val serviceIntent = Intent(context, FallDetectionService::class.java).apply {
                    action = "com.eltedex.lakemedical.START_SERVICE"
                }
                // The started service must call startForeground soon after, or the system stops
                // it.
                context.startForegroundService(serviceIntent)
            }
        } catch (e: Exception) {
            // Failures, such as a refused foreground start, are logged and swallowed.
            Log.e(TAG, "Error in onReceive", e)
        }
    }
}
