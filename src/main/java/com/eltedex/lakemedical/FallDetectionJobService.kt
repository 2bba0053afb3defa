/*
 * Job scheduler entry point that restarts the fall detection foreground service when a scheduled
 * job runs. It applies the same enabled, user id and group check as BootReceiver, but reads the
 * Flutter plugin's "FlutterSharedPreferences" file, where every key carries a "flutter." prefix.
 * All work runs synchronously inside onStartJob, so the job is reported finished before the method
 * returns.
 */
package com.eltedex.lakemedical

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.util.Log

class FallDetectionJobService : JobService() {
    
    companion object {
        private const val TAG = "FallDetectionJobService"
    }
    
    override fun onStartJob(params: JobParameters?): Boolean {
        Log.d(TAG, "JobService onStartJob called - restarting fall detection service")
        
        try {
            val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val wasEnabled = prefs.getBoolean("flutter.fall_detection_enabled", false)
            Log.d(TAG, "fall_detection_enabled: $wasEnabled")
            val userId = prefs.getString("flutter.user_id", null)
            val userGroup = prefs.getString("flutter.user_group", null)

            // A missing flag defaults to false, and a missing user id or group fails the check.
            // Either way the service is left stopped.
            if (wasEnabled && userId != null && (userGroup == "patient" || userGroup == "16")) {
                Log.d(TAG, "Patient logged in, restarting fall detection service via JobService")
                val serviceIntent = Intent(this, FallDetectionService::class.java).apply {
                    action = "com.eltedex.lakemedical.START_SERVICE"
                }
                startForegroundService(serviceIntent)
                Log.d(TAG, "Fall detection service restarted successfully via JobService")
            } else {
                Log.d(TAG, "Fall detection disabled or patient not logged in, not restarting service via JobService")
            }
        } catch (e: Exception) {
            // Failures are only logged. Execution still reaches jobFinished, so the job never
            // stays open.
            Log.e(TAG, "Error restarting service via JobService: ${e.message}")
        }
        
        // Reports completion with needsReschedule false, so a skipped or failed restart is not
        // retried by the scheduler for this run.
        jobFinished(params, false)
        return false // No async work, so return false
    }
    
    /**
     * Called only if the system stops the job while it is running. Because onStartJob finishes
     * synchronously, there is nothing to cancel here.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        Log.d(TAG, "JobService onStopJob called")
        return false // Don't reschedule
    }
}
