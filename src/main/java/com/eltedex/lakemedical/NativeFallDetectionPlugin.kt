/*
 * Bridges a Flutter app to Android for fall detection: Dart calls on one method channel are
 * dispatched by name to handlers that start or stop a foreground detection service, read and write
 * flags in shared preferences, play a looping alarm, and send the user to battery and
 * background-activity settings. An event channel carries events the other way. The plugin hands
 * both channels and the current event sink to static fields on FallDetectionService so the service
 * can reach Dart, and clears them again on detach. onAttachedToEngine must run first, because it
 * sets the context and channels that every handler uses. Each handler answers its Result once,
 * with a map, a boolean, or an error code when an exception is caught.
 */
package com.eltedex.lakemedical

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * One instance serves one Flutter engine. The method handler, the stream handler and the alarm
 * player all live on that instance and share the same context.
 */
class NativeFallDetectionPlugin : FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler {
    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    /**
     * Holds the application context, not an activity, so it stays valid while screens come and go.
     * Every preference, intent and system-service call in the handlers goes through it.
     */
    private lateinit var context: Context
    /**
     * Stays null until Dart starts listening on the event channel, and is null again after
     * onCancel.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * The alarm player this plugin owns. It is non-null only between startAlarm and stopAlarm or
     * detach, so a null value means no alarm is loaded.
     */
    private var mediaPlayer: MediaPlayer? = null

    companion object {
        private const val TAG = "NativeFallDetectionPlugin"
        /**
         * These channel names must match the strings used on the Dart side exactly, or calls and
         * events never meet.
         */
        private const val METHOD_CHANNEL = "com.eltedex.lakemedical/native_service"
        private const val EVENT_CHANNEL = "com.eltedex.lakemedical/native_events"
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Set before the channels are built, because any handler invoked through them reads this
        // field.
        context = flutterPluginBinding.applicationContext
        
        // Setup method channel
        methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, METHOD_CHANNEL)
        methodChannel.setMethodCallHandler(this)
        
        // Setup event channel
        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, EVENT_CHANNEL)
        eventChannel.setStreamHandler(this)
        
        // Set static references in service
        FallDetectionService.methodChannel = methodChannel
        FallDetectionService.eventChannel = eventChannel
        // On a fresh instance this copies null, because the real sink only arrives later through
        // onListen. Until Dart listens, the service has no sink to send on.
        FallDetectionService.eventSink = eventSink
        
        Log.d(TAG, "Native fall detection plugin attached")
    }

    /**
     * Clearing the static references stops the service from sending through channels of an engine
     * that is gone. The plugin's alarm is released, as nothing could stop it afterwards.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Stop and release come before nulling, so the native player resources are freed and not
        // just dropped.
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
        // Unregistering both handlers means no further calls or listen events reach this detached
        // instance.
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        FallDetectionService.methodChannel = null
        FallDetectionService.eventChannel = null
        FallDetectionService.eventSink = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Method names are matched as exact, case-sensitive strings. Any name not listed falls
        // through to notImplemented.
        when (call.method) {
            "startNativeService" -> startNativeService(result)
            "stopNativeService" -> stopNativeService(result)
            "getServiceStatus" -> getServiceStatus(result)
            "acknowledgefall" -> acknowledgefall(result)
            "requestBatteryOptimization" -> requestBatteryOptimization(result)
            "checkBatteryOptimization" -> checkBatteryOptimization(result)
            "setFallDetectionEnabledNative" -> {
                // A missing or non-boolean argument is read as false, so a bare call disables the
                // feature.
                val enabled = call.argument<Boolean>("enabled") ?: false
                val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                // Written to the file and key prefix that Flutter's shared_preferences plugin
                // uses, so Dart reads it back as "fall_detection_enabled". This is a different
                // file from the "falldetect_prefs" flag that start and stop write. apply() saves
                // asynchronously and returns at once.
                prefs.edit().putBoolean("flutter.fall_detection_enabled", enabled).apply()
                result.success(null)
            }
            "getPendingFallStatus" -> getPendingFallStatus(result)
            "startAlarm" -> {
                try {
                    // The player is created only once and then reused, so a second startAlarm
                    // while one is loaded just calls start again and does not stack a second
                    // sound.
                    if (mediaPlayer == null) {
                        mediaPlayer = MediaPlayer.create(context, R.raw.alarm)
                        // Looping keeps the alarm sounding until stopAlarm or detach ends it.
                        mediaPlayer?.isLooping = true
                    }
                    mediaPlayer?.start()
                    result.success(true)
                } catch (e: Exception) {
                    result.error("ALARM_ERROR", e.message, null)
                }
            }
            "stopAlarm" -> {
                try {
                    mediaPlayer?.stop()
                    // A stopped MediaPlayer cannot be started again without being prepared anew.
                    // Releasing it and nulling the field makes the next startAlarm build a fresh
                    // one through create.
                    mediaPlayer?.release()
                    mediaPlayer = null
                    result.success(true)
                } catch (e: Exception) {
                    result.error("ALARM_ERROR", e.message, null)
                }
            }
            "checkAlexaCallingFlag" -> checkAlexaCallingFlag(result)
            "clearAlexaCallingFlag" -> clearAlexaCallingFlag(result)
            "checkBackgroundActivityPermission" -> checkBackgroundActivityPermission(result)
            "requestBackgroundActivityPermission" -> requestBackgroundActivityPermission(result)
            "showBackgroundActivityNotification" -> showBackgroundActivityNotification(result)
            else -> result.notImplemented()
        }
    }

    private fun startNativeService(result: Result) {
        try {
            Log.d(TAG, "Starting native fall detection service")
            val intent = Intent(context, FallDetectionService::class.java).apply {
                action = "com.eltedex.lakemedical.START_SERVICE"
            }
            // The intent carries a START action for the service to read. startForegroundService
            // obliges the started service to enter the foreground shortly after, or the system
            // stops it.
            context.startForegroundService(intent)
            
            val prefs = context.getSharedPreferences("falldetect_prefs", Context.MODE_PRIVATE)
            // Reached only if the start call did not throw, so the stored flag is set to true only
            // after a start request was accepted.
            prefs.edit().putBoolean("fall_detection_enabled", true).apply()
            
            result.success(mapOf("status" to "started", "success" to true))
        } catch (e: Exception) {
            Log.e(TAG, "Error starting native service: ${e.message}")
            result.error("START_FAILED", "Failed to start native service: ${e.message}", null)
        }
    }

    private fun stopNativeService(result: Result) {
        try {
            Log.d(TAG, "Stopping native fall detection service")
            val intent = Intent(context, FallDetectionService::class.java).apply {
                action = "com.eltedex.lakemedical.STOP_SERVICE"
            }
            // startService delivers the STOP action to the service's command handling rather than
            // stopping it directly. On newer Android versions this call can throw while the app is
            // in the background, and that case lands in STOP_FAILED.
            context.startService(intent)
            
            val prefs = context.getSharedPreferences("falldetect_prefs", Context.MODE_PRIVATE)
            // Reached only after the stop request was sent, so a thrown exception leaves the
            // stored flag unchanged.
            prefs.edit().putBoolean("fall_detection_enabled", false).apply()
            
            result.success(mapOf("status" to "stopped", "success" to true))
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping native service: ${e.message}")
            result.error("STOP_FAILED", "Failed to stop native service: ${e.message}", null)
        }
    }

    private fun getServiceStatus(result: Result) {
        try {
            // The running state comes from the service's own static check, not from any preference
            // flag.
            val isRunning = FallDetectionService.isServiceRunning()
            result.success(mapOf(
                "isRunning" to isRunning,
                "timestamp" to System.currentTimeMillis()
            ))
        } catch (e: Exception) {
            Log.e(TAG, "Error getting service status: ${e.message}")
            result.error("STATUS_FAILED", "Failed to get service status: ${e.message}", null)
        }
    }

    private fun getPendingFallStatus(result: Result) {
        try {
            // Reads from "fall_detection_prefs", a different file from the "falldetect_prefs" file
            // used by start, stop and the Alexa flag.
            val sharedPref = context.getSharedPreferences("fall_detection_prefs", Context.MODE_PRIVATE)
            val pendingFall = sharedPref.getBoolean("pending_fall_detected", false)
            val timestamp = sharedPref.getLong("fall_detection_timestamp", 0L)
            // Both the default and the elvis fallback give "unknown", so a missing or null entry
            // reaches Dart as the same string.
            val severity = sharedPref.getString("fall_severity", "unknown") ?: "unknown"
            
            val status = mapOf(
                "hasPendingFall" to pendingFall,
                "timestamp" to timestamp,
                "severity" to severity,
                "isAlarmPlaying" to (mediaPlayer?.isPlaying == true)
            )
            
            Log.d(TAG, "Pending fall status: $status")
            result.success(status)
        } catch (e: Exception) {
            Log.e(TAG, "Error getting pending fall status: ${e.message}")
            result.error("PENDING_STATUS_FAILED", "Failed to get pending fall status: ${e.message}", null)
        }
    }

    private fun acknowledgefall(result: Result) {
        try {
            // Send broadcast to acknowledge fall
            val intent = Intent("com.eltedex.lakemedical.ACKNOWLEDGE_FALL")
            context.sendBroadcast(intent)
            result.success(mapOf("acknowledged" to true, "timestamp" to System.currentTimeMillis()))
        } catch (e: Exception) {
            Log.e(TAG, "Error acknowledging fall: ${e.message}")
            result.error("ACKNOWLEDGE_FAILED", "Failed to acknowledge fall: ${e.message}", null)
        }
    }

    private fun requestBatteryOptimization(result: Result) {
        try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val packageName = context.packageName
            
            // When the app is already exempt, neither the manufacturer screen nor the system
            // dialog is opened.
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                // Try OEM-specific battery settings first
                val oemIntentOpened = tryOEMBatterySettings()
                
                // Then also open the standard Android battery optimization request
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                intent.data = Uri.parse("package:$packageName")
                // The context is not an activity, so a new-task flag is needed to start an
                // activity from it.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
                
                // For example, on a device whose manufacturer contains "xiaomi", where the
                // auto-start screen opens, "type" is "OEM_and_standard". On any other outcome it
                // is "standard".
                result.success(mapOf("requested" to true, "type" to if (oemIntentOpened) "OEM_and_standard" else "standard"))
            } else {
                result.success(mapOf("requested" to false, "reason" to "Already whitelisted"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error requesting battery optimization: ${e.message}")
            result.error("BATTERY_OPT_FAILED", "Failed to request battery optimization: ${e.message}", null)
        }
    }
    
    private fun tryOEMBatterySettings(): Boolean {
        try {
            // Matching is by substring on the lowercased manufacturer, so "Xiaomi" and "XIAOMI"
            // both take the first branch. The first matching branch wins.
            val manufacturer = Build.MANUFACTURER.lowercase()
            Log.d(TAG, "Trying OEM battery settings for: $manufacturer")
            
            val intents = mutableListOf<Intent>()
            
            // Each branch queues one or two explicit screens in order of preference. A
            // manufacturer not listed leaves the list empty, so the loop below is skipped and
            // false is returned.
            when {
                manufacturer.contains("xiaomi") -> {
                    // MIUI Auto-start settings
                    val miuiIntent1 = Intent().apply {
                        component = ComponentName(
                            "com.miui.securitycenter",
                            "com.miui.permcenter.autostart.AutoStartManagementActivity"
                        )
                    }
                    intents.add(miuiIntent1)
                    
                    // This one is an action-based intent rather than an explicit component, so it
                    // is tried second, after the named activity.
                    val miuiIntent2 = Intent("miui.intent.action.OP_AUTO_START").apply {
                        addCategory(Intent.CATEGORY_DEFAULT)
                    }
                    intents.add(miuiIntent2)
                }
                manufacturer.contains("oppo") -> {
                    // ColorOS Startup Manager    
                    val oppoIntent1 = Intent().apply {
                        component = ComponentName(
                            "com.coloros.safecenter",
                            "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                        )
                    }
                    intents.add(oppoIntent1)
                    
                    val oppoIntent2 = Intent().apply {
                        component = ComponentName(
                            "com.coloros.safecenter",
                            "com.coloros.safecenter.startupapp.StartupAppListActivity"
                        )
                    }
                    intents.add(oppoIntent2)
                }
                manufacturer.contains("vivo") -> {
                    // VIVO Background App Refresh
                    val vivoIntent1 = Intent().apply {
                        component = ComponentName(
                            "com.vivo.permissionmanager",
                            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
                        )
                    }
                    intents.add(vivoIntent1)
                    
                    val vivoIntent2 = Intent().apply {
                        component = ComponentName(
                            "com.vivo.i Emanager",
                            "com.vivo.i Emanager.activity.BgStartUpManagerActivity"
                        )
                    }
                    intents.add(vivoIntent2)
                }
                manufacturer.contains("oneplus") -> {
                    // OnePlus Battery Manager
                    val oneplusIntent = Intent().apply {
                        component = ComponentName(
                            "com.oneplus.security",
                            "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"
                        )
                    }
                    intents.add(oneplusIntent)
                }
                manufacturer.contains("samsung") -> {
                    // Samsung Power Manager
                    val samsungIntent = Intent().apply {
                        component = ComponentName(
                            "com.samsung.android.lool",
                            "com.samsung.android.sm.ui.battery.BatteryActivity"
                        )
                    }
                    intents.add(samsungIntent)
                }
                manufacturer.contains("huawei") -> {
                    // Huawei Protected Apps
                    val huaweiIntent = Intent().apply {
                        component = ComponentName(
                            "com.huawei.systemmanager",
                            "com.huawei.systemmanager.optimize.process.ProtectActivity"
                        )
                    }
                    intents.add(huaweiIntent)
                }
            }
            
            // Try each intent until one works
            for (intent in intents) {
                try {
                    // The context is not an activity, so starting from it needs the new-task flag.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    Log.d(TAG, "OEM battery settings opened successfully for $manufacturer with intent: $intent")
                    return true
                } catch (e: Exception) {
                    Log.d(TAG, "Could not open OEM battery settings for $manufacturer with intent: $intent")
                    // Continue to next intent
                }
            }
            
            // Reached when every candidate failed or none applied to this manufacturer.
            return false
        } catch (e: Exception) {
            Log.e(TAG, "Error opening OEM battery settings: ${e.message}")
            return false
        }
    }

    private fun checkBatteryOptimization(result: Result) {
        try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val packageName = context.packageName
            // True means the app is already exempt from battery optimization. The request method
            // checks the same value to decide whether to ask.
            val isIgnoringOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName)
            
            result.success(mapOf("isIgnoring" to isIgnoringOptimizations))
        } catch (e: Exception) {
            Log.e(TAG, "Error checking battery optimization: ${e.message}")
            result.error("BATTERY_CHECK_FAILED", "Failed to check battery optimization: ${e.message}", null)
        }
    }

    private fun checkBackgroundActivityPermission(result: Result) {
        try {
            Log.d(TAG, "🔍 Checking background activity permission...")
            
            // Check if the app is in the "Background Activity" whitelist
            // This translates to checking battery optimization + background restrictions
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
            // isBackgroundRestricted exists only from Android 9 (API 28). Earlier versions are
            // treated as unrestricted, so there the result rests on the battery check alone.
            val isBackgroundRestricted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                activityManager.isBackgroundRestricted
            } else {
                false // Background restriction not available before Android 9
            }
            
            Log.d(TAG, "📱 Background restricted: $isBackgroundRestricted")
            
            // Also check battery optimization as part of the complete picture
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val packageName = context.packageName
            val isIgnoringOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName)
            
            Log.d(TAG, "🔋 Battery optimization ignored: $isIgnoringOptimizations")
            
            // Return true if background activity is allowed (not restricted)
            // and battery optimization is not blocking us
            val hasPermission = !isBackgroundRestricted && isIgnoringOptimizations
            Log.d(TAG, "✅ All permissions granted: $hasPermission")
            
            result.success(hasPermission)
        } catch (e: Exception) {
            Log.e(TAG, "Error checking background activity permission: ${e.message}")
            result.success(true) // Reports permission as granted on error
        }
    }

    private fun requestBackgroundActivityPermission(result: Result) {
        try {
            Log.d(TAG, "🔑 Requesting background activity permission...")
            
            // Records whether the launch below returned without throwing. It says nothing about
            // what the user chose in the dialog.
            var dialogShown = false
            try {
                Log.d(TAG, "📱 Showing battery optimization permission dialog...")
                
                // Show the standard battery optimization permission dialog
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = Uri.parse("package:${context.packageName}")
                    // Assigning flags replaces all earlier flags with the new-task flag, which is
                    // required to start an activity from a non-activity context.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(intent)
                dialogShown = true
                Log.d(TAG, "✅ Battery optimization permission dialog launched")
                
            } catch (e: Exception) {
                Log.e(TAG, "❌ Failed to show permission dialog: ${e.message}")
            }
            
            // The map is returned whether or not the dialog launch above threw; the shown flags
            // are false when it threw.
            result.success(mapOf(
                "requested" to true, 
                "type" to "background_activity",
                "dialog_shown" to dialogShown,
                "notification_shown" to dialogShown
            ))
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error requesting background activity permission: ${e.message}")
            result.error("PERMISSION_REQUEST_FAILED", "Failed to request permission: ${e.message}", null)
        }
    }
    
    private fun showBackgroundActivityNotification(result: Result) {
        try {
            Log.d(TAG, "📲 Showing background activity notification...")
            
            // The channel constructor used below requires Android 8 (API 26) or later.
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channelId = "background_activity_channel"
            
            // Create high-priority notification channel for background activity alerts
            val channel = NotificationChannel(
                channelId,
                "Background Activity Permission",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifications for background activity permission"
                // The channel is silent but vibrates. Once a channel with this ID exists on the
                // device, its importance and alert settings are not changed by creating it again.
                setSound(null, null)
                enableVibration(true)
                // The pattern waits 0 ms, vibrates 500 ms, pauses 250 ms, then vibrates 500 ms.
                vibrationPattern = longArrayOf(0, 500, 250, 500)
                lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            }
            
            // Calling this with an existing ID does not create a duplicate, so repeated calls are
            // allowed.
            notificationManager.createNotificationChannel(channel)
            
            // Create intent to open power settings
            val intent = createPowerSettingsIntent()
            // The request code is 0, and FLAG_IMMUTABLE stops the receiving side from changing the
            // wrapped intent.
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
            )
            
            // Build the notification
            val notification = NotificationCompat.Builder(context, channelId)
                .setContentTitle("⚠️ Power Settings Required")
                .setContentText("Tap to enable background activity & battery optimization")
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVibrate(longArrayOf(0, 500, 250, 500))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setStyle(NotificationCompat.BigTextStyle()
                    .bigText("For fall detection to work properly when the app is closed, please enable 'Allow background activity' and disable 'Battery optimization' in power settings. Tap this notification to open settings."))
                .build()
            
            // The fixed ID 9999 means a repeat call replaces the notification already shown
            // instead of adding another. setAutoCancel removes it once tapped.
            notificationManager.notify(9999, notification)
            
            result.success(mapOf("shown" to true))
        } catch (e: Exception) {
            Log.e(TAG, "Error showing background activity notification: ${e.message}")
            result.error("NOTIFICATION_FAILED", "Failed to show notification: ${e.message}", null)
        }
    }
    
    /**
     * A manufacturer screen that does not resolve on this device throws here, so the next path or
     * the standard intent is chosen instead.
     */
    private fun createPowerSettingsIntent(): Intent {
        // Only oppo, xiaomi and vivo get a manufacturer screen. Every other manufacturer goes
        // straight to the app-details page.
        val manufacturer = Build.MANUFACTURER.lowercase()
        
        return when {
            manufacturer.contains("oppo") -> {
                // OPPO Power Settings - Try specific paths
                try {
                    Intent().apply {
                        action = Intent.ACTION_MAIN
                        component = ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.PermissionGroupsActivity")
                        // Passes this app's package under the extra key that this screen reads, so
                        // it can open on this app.
                        putExtra("packageName", context.packageName)
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        // resolveActivity returns null when nothing on the device handles the
                        // intent. Throwing inside apply sends control to the catch, which picks
                        // the next path.
                        context.packageManager.resolveActivity(this, 0) ?: throw ActivityNotFoundException()
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "OPPO power settings not available, trying alternative")
                    // Alternative OPPO path
                    try {
                        // This is the second OPPO path. If it does not resolve either, the
                        // standard intent is used, so the method always returns some intent.
                        Intent().apply {
                            action = Intent.ACTION_MAIN
                            component = ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startupapp.StartupAppListActivity")
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            context.packageManager.resolveActivity(this, 0) ?: throw ActivityNotFoundException()
                        }
                    } catch (e2: Exception) {
                        Log.d(TAG, "OPPO startup settings not available")
                        createStandardPowerIntent()
                    }
                }
            }
            manufacturer.contains("xiaomi") -> {
                try {
                    Intent().apply {
                        action = Intent.ACTION_MAIN
                        component = ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
                        // Passes this app's package under the extra key this screen expects.
                        putExtra("extra_pkgname", context.packageName)
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.packageManager.resolveActivity(this, 0) ?: throw ActivityNotFoundException()
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "XIAOMI power settings not available")
                    createStandardPowerIntent()
                }
            }
            manufacturer.contains("vivo") -> {
                try {
                    Intent().apply {
                        action = Intent.ACTION_MAIN
                        component = ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.packageManager.resolveActivity(this, 0) ?: throw ActivityNotFoundException()
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "VIVO power settings not available")
                    createStandardPowerIntent()
                }
            }
            else -> createStandardPowerIntent()
        }
    }
    
    private fun createStandardPowerIntent(): Intent {
        return Intent().apply {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            // A package URI opens this app's own details page in system settings. This is the
            // fallback for every failed or unlisted manufacturer path.
            data = Uri.parse("package:${context.packageName}")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
    }

    private fun checkAlexaCallingFlag(result: Result) {
        try {
            val prefs: SharedPreferences = context.getSharedPreferences("falldetect_prefs", Context.MODE_PRIVATE)
            // A missing entry reads as false, the same as a cleared one.
            val shouldOpenAlexa = prefs.getBoolean("open_alexa_calling", false)
            Log.d(TAG, "Checking Alexa calling flag: $shouldOpenAlexa")
            result.success(shouldOpenAlexa)
        } catch (e: Exception) {
            Log.e(TAG, "Error checking Alexa calling flag: ${e.message}")
            result.error("CHECK_FLAG_FAILED", "Failed to check Alexa calling flag: ${e.message}", null)
        }
    }
    
    private fun clearAlexaCallingFlag(result: Result) {
        try {
            val prefs: SharedPreferences = context.getSharedPreferences("falldetect_prefs", Context.MODE_PRIVATE)
            // Writes false instead of removing the key, so checkAlexaCallingFlag reports false
            // either way. apply() saves asynchronously.
            prefs.edit().putBoolean("open_alexa_calling", false).apply()
            Log.d(TAG, "Cleared Alexa calling flag")
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing Alexa calling flag: ${e.message}")
            result.error("CLEAR_FLAG_FAILED", "Failed to clear Alexa calling flag: ${e.message}", null)
        }
    }

    // EventChannel.StreamHandler implementation
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // The same sink goes to the service, so events can be pushed only while Dart is listening.
        eventSink = events
        FallDetectionService.eventSink = events
        Log.d(TAG, "Event channel listener attached")
    }

    override fun onCancel(arguments: Any?) {
        // Clearing both references stops events from being sent to a stream that Dart has
        // cancelled.
        eventSink = null
        FallDetectionService.eventSink = null
        Log.d(TAG, "Event channel listener detached")
    }
}
