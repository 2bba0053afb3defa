/*
 * MainActivity hosts the Flutter UI and exposes native work to Dart over four method channels:
 * starting and stopping the fall detection and voice services, reporting the launch intent's
 * extras, picking a file and playing an alarm. It also turns launch intents and flags in the
 * "falldetect_prefs" shared preferences into delayed "openAlexaCalling" or "openCallInterface"
 * calls on the navigation channel. onCreate and onNewIntent route through handleIntent, and
 * onResume repeats the same checks. A preference flag is cleared by whichever runs first, so it
 * navigates once. filePickerResult carries a pending Dart result from the pickFile call until
 * onActivityResult answers it. resumeHandledIntent stops onResume from sending the same intent's
 * openAlexaCalling twice.
 */
package com.eltedex.lakemedical

import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.util.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity: FlutterActivity() {
    /**
     * Name of the channel that carries the service start and stop calls and the getInitialIntent
     * query.
     */
    private val CHANNEL = "com.eltedex.lakemedical/main"

    /**
     * Called when the engine attaches to this activity. Every handler registered here captures the
     * activity as its context, and the handlers stay in place for as long as the engine uses these
     * channels.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        
        // Register our native fall detection plugin
        flutterEngine.plugins.add(NativeFallDetectionPlugin())
        Log.d("MainActivity", "Native fall detection plugin registered")
        
        // Set up the main channel for service controls
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).setMethodCallHandler {
            // Dispatches on call.method, and any name not listed gets notImplemented so Dart sees
            // a MissingPluginException.
            call, result ->
            when (call.method) {
                "startFallDetectionService" -> {
                    try {
                        // A true result only means the start request was handed to the system
                        // without throwing; it does not confirm that the service is running.
                        val serviceIntent = Intent(this, FallDetectionService::class.java)
                        serviceIntent.action = "com.eltedex.lakemedical.START_SERVICE"
                        startForegroundService(serviceIntent)
                        result.success(true)
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Error starting service: ${e.message}")
                        result.error("SERVICE_ERROR", "Failed to start service", e.message)
                    }
                }
                "stopFallDetectionService" -> {
                    try {
                        val serviceIntent = Intent(this, FallDetectionService::class.java)
                        serviceIntent.action = "com.eltedex.lakemedical.STOP_SERVICE"
                        // The stop is sent as a start command carrying the STOP_SERVICE action,
                        // not through stopService, so the service receives it on its own start
                        // path and decides how to shut down.
                        startService(serviceIntent)
                        result.success(true)
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Error stopping service: ${e.message}")
                        result.error("SERVICE_ERROR", "Failed to stop service", e.message)
                    }
                }
                "getInitialIntent" -> {
                    // Reads the intent the activity currently holds, not necessarily the latest
                    // one delivered; a missing boolean extra becomes false. For an intent with
                    // openAlexaCalling=true and no sessionId, Dart receives {openAlexaCalling:
                    // true, sessionId: null}.
                    val openAlexaCalling = intent?.getBooleanExtra("openAlexaCalling", false) ?: false
                    val sessionId = intent?.getStringExtra("sessionId")
                    result.success(mapOf(
                        "openAlexaCalling" to openAlexaCalling,
                        "sessionId" to sessionId
                    ))
                }
                else -> {
                    result.notImplemented()
                }
            }
        }
        
        // For Flutter <-> Native communication
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, FILE_PICKER_CHANNEL).setMethodCallHandler {
            call, result ->
            if (call.method == "pickFile") {
                // Saved so onActivityResult can answer later. A second pickFile made before the
                // first returns replaces the stored result, and the first call never gets a reply.
                filePickerResult = result
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                // Any MIME type is allowed, and CATEGORY_OPENABLE limits choices to items that can
                // be opened as a stream.
                intent.type = "*/*"
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                // The request code is what onActivityResult matches to route the chosen file back
                // to filePickerResult.
                startActivityForResult(
                    Intent.createChooser(intent, "Select File"),
                    FILE_PICKER_REQUEST_CODE
                )
            } else {
                result.notImplemented()
            }
        }

        // Add voice service channel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, VOICE_SERVICE_CHANNEL).setMethodCallHandler {
            call, result ->
            when (call.method) {
                "startVoiceService" -> {
                    // Unlike the fall detection channel, no action is set on the intent, and
                    // stopping uses stopService, so the system stops the service directly.
                    val serviceIntent = Intent(this, VoiceService::class.java)
                    startForegroundService(serviceIntent)
                    result.success(true)
                }
                "stopVoiceService" -> {
                    val serviceIntent = Intent(this, VoiceService::class.java)
                    stopService(serviceIntent)
                    result.success(true)
                }
                else -> {
                    result.notImplemented()
                }
            }
        }

        // Add alarm channel
        val ALARM_CHANNEL = "com.eltedex.lakemedical/alarm"
        // The channel name is a local value because only this handler uses it.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, ALARM_CHANNEL).setMethodCallHandler {
            call, result ->
            if (call.method == "playAlarm") {
                Log.d("MainActivity", "Received playAlarm from Dart")
                // Delegates to the service's static entry point with the activity as context, and
                // answers Dart with null immediately, without waiting for playback.
                FallDetectionService.playAlarmStatic(this)
                result.success(null)
            } else {
                result.notImplemented()
            }
        }
    }

    /**
     * The launch intent goes through handleIntent here, and onResume, which follows, inspects the
     * same intent again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("MainActivity", "onCreate called")
        Log.d("MainActivity", "onCreate intent extras: ${intent?.extras}")
        
        // Handle initial intent
        handleIntent(intent)
    }

    /**
     * Handles an intent delivered to the already running activity. It is logged and passed
     * straight to handleIntent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d("MainActivity", "onNewIntent called")
        Log.d("MainActivity", "onNewIntent intent extras: ${intent.extras}")
        Log.d("MainActivity", "onNewIntent action: ${intent.action}")
        Log.d("MainActivity", "onNewIntent openAlexaCalling: ${intent.getBooleanExtra("openAlexaCalling", false)}")
        
        // Handle new intent (when app is already running)
        handleIntent(intent)
    }
    
    /**
     * The two extras are checked independently, so one intent can schedule both navigations. The
     * preference checks run even when the intent is null. Each navigation builds a new
     * MethodChannel when its delayed task fires. If the engine is gone by then, the message is
     * logged and dropped, not retried.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent != null) {
            Log.d("MainActivity", "Handling intent: ${intent.action}")
            Log.d("MainActivity", "Intent openAlexaCalling: ${intent.getBooleanExtra("openAlexaCalling", false)}")
            Log.d("MainActivity", "Intent extras: ${intent.extras}")
            
            // Posted to the main looper with a 1000 ms delay. The intent extra itself is left in
            // place, so onResume can still see it.
            if (intent.getBooleanExtra("openAlexaCalling", false)) {
                Log.d("MainActivity", "Opening Alexa calling screen from VoiceService")
                // Send a message to Flutter to navigate to Alexa calling screen
                // Add a small delay to ensure Flutter is ready
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                    Log.d("MainActivity", "Sending navigation message to Flutter after delay")
                    flutterEngine?.dartExecutor?.binaryMessenger?.let { messenger ->
                        MethodChannel(messenger, "com.eltedex.lakemedical/navigation").invokeMethod("openAlexaCalling", null)
                        Log.d("MainActivity", "Navigation message sent to Flutter")
                    } ?: run {
                        Log.e("MainActivity", "Flutter engine not available for navigation")
                    }
                }, 1000)
            }
            // Uses the same 1000 ms delay as the openAlexaCalling path but invokes
            // openCallInterface.
            if (intent.getBooleanExtra("openCallInterface", false)) {
                Log.d("MainActivity", "Opening CallerInterfacePage from fall detected notification")
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                    flutterEngine?.dartExecutor?.binaryMessenger?.let { messenger ->
                        MethodChannel(messenger, "com.eltedex.lakemedical/navigation").invokeMethod("openCallInterface", null)
                        Log.d("MainActivity", "Navigation message sent to Flutter for openCallInterface")
                    } ?: run {
                        Log.e("MainActivity", "Flutter engine not available for navigation (openCallInterface)")
                    }
                }, 1000)
            }
        } else {
            Log.d("MainActivity", "No intent to handle")
        }
        
        // Check if we have a flag to open Alexa calling screen from shared preferences
        val prefs = getSharedPreferences("falldetect_prefs", MODE_PRIVATE)
        // A missing key reads as false. The flag is cleared before the delayed send, so if the
        // engine is unavailable when the task runs, the request is lost and not repeated on the
        // next check.
        val shouldOpenAlexaCalling = prefs.getBoolean("open_alexa_calling", false)
        if (shouldOpenAlexaCalling) {
            Log.d("MainActivity", "Found shared preference flag to open Alexa calling screen in handleIntent")
            // Clear the flag
            prefs.edit().putBoolean("open_alexa_calling", false).apply()
            // Send a message to Flutter to navigate to Alexa calling screen
            // Add a small delay to ensure Flutter is ready
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                Log.d("MainActivity", "Sending navigation message to Flutter from shared preference in handleIntent after delay")
                flutterEngine?.dartExecutor?.binaryMessenger?.let { messenger ->
                    MethodChannel(messenger, "com.eltedex.lakemedical/navigation").invokeMethod("openAlexaCalling", null)
                    Log.d("MainActivity", "Navigation message sent to Flutter from shared preference in handleIntent")
                } ?: run {
                    Log.e("MainActivity", "Flutter engine not available for navigation from shared preference in handleIntent")
                }
            }, 1000)
        }
        // Fallback for openCallInterface via shared preference
        Log.d("MainActivity", "[FD-FALLBACK] Checking shared preference fallback for open_fall_detection")
        // This fallback uses a 100 ms delay instead of 1000 ms. When both preference flags are
        // set, openCallInterface is therefore invoked before openAlexaCalling.
        val shouldOpenCallInterface = prefs.getBoolean("open_fall_detection", false)
        if (shouldOpenCallInterface) {
            Log.d("MainActivity", "[FD-FALLBACK] Found shared preference flag to open FallDetectionScreen in handleIntent/onResume")
            // apply() writes asynchronously, but the in-memory preferences change at once, so the
            // onResume check that follows already reads false.
            prefs.edit().putBoolean("open_fall_detection", false).apply()
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                Log.d("MainActivity", "[FD-FALLBACK] About to send MethodChannel message openCallInterface to Flutter")
                flutterEngine?.dartExecutor?.binaryMessenger?.let { messenger ->
                    MethodChannel(messenger, "com.eltedex.lakemedical/navigation").invokeMethod("openCallInterface", null)
                    Log.d("MainActivity", "[FD-FALLBACK] Navigation message sent to Flutter for openCallInterface from shared preference")
                } ?: run {
                    Log.e("MainActivity", "[FD-FALLBACK] Flutter engine not available for navigation from shared preference (openCallInterface)")
                }
            }, 100)
        }
    }
    
    /**
     * Here a missing fall_detection_enabled key counts as enabled (default true), while onResume
     * reads the same key with a default of false. Any exception from the start is logged and
     * swallowed.
     */
    private fun startNativeFallDetectionService() {
        try {
            // Check if fall detection is enabled in SharedPreferences
            val prefs = getSharedPreferences("falldetect_prefs", MODE_PRIVATE)
            val isEnabled = prefs.getBoolean("fall_detection_enabled", true)
            
            if (isEnabled) {
                Log.d("MainActivity", "Starting native fall detection service from MainActivity")
                val intent = Intent(this, FallDetectionService::class.java)
                intent.action = "com.eltedex.lakemedical.START_SERVICE"
                startForegroundService(intent)
                Log.d("MainActivity", "Native fall detection service started")
            } else {
                Log.d("MainActivity", "Fall detection was disabled, not starting service")
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "Error starting native fall detection service: ${e.message}")
        }
    }
    
    /**
     * Runs after onCreate and after every return to the foreground, so preference flags are
     * rechecked each time; the held intent's openAlexaCalling is sent on its first resume only.
     * Preference flags were cleared by handleIntent if it ran first.
     */
    override fun onResume() {
        // The preference checks below read the same keys as handleIntent, so each flag triggers
        // navigation from whichever of the two methods reads it first.
        super.onResume()
        Log.d("MainActivity", "onResume called")
        
        // Check if we should open Alexa calling screen from VoiceService
        val intent = getIntent()
        // getIntent() returns the intent the activity currently holds. It is remembered once sent,
        // so later resumes with the same intent do not navigate again.
        if (intent != null && intent !== resumeHandledIntent && intent.getBooleanExtra("openAlexaCalling", false)) {
            resumeHandledIntent = intent
            Log.d("MainActivity", "Opening Alexa calling screen from VoiceService via onResume")
            Log.d("MainActivity", "onResume intent action: ${intent.action}")
            Log.d("MainActivity", "onResume intent extras: ${intent.extras}")
            // Send a message to Flutter to navigate to Alexa calling screen
            // Add a small delay to ensure Flutter is ready
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                // Same 1000 ms delay and engine null check as the navigation paths in
                // handleIntent.
                Log.d("MainActivity", "Sending navigation message to Flutter from onResume after delay")
                flutterEngine?.dartExecutor?.binaryMessenger?.let { messenger ->
                    MethodChannel(messenger, "com.eltedex.lakemedical/navigation").invokeMethod("openAlexaCalling", null)
                    Log.d("MainActivity", "Navigation message sent to Flutter from onResume")
                } ?: run {
                    Log.e("MainActivity", "Flutter engine not available for navigation in onResume")
                }
            }, 1000)
        }
        
        // Check if we have a flag to open Alexa calling screen from shared preferences
        val prefs = getSharedPreferences("falldetect_prefs", MODE_PRIVATE)
        val shouldOpenAlexaCalling = prefs.getBoolean("open_alexa_calling", false)
        if (shouldOpenAlexaCalling) {
            // Seen here only if handleIntent has not already cleared the flag, for example when
            // the flag was set while the activity sat in the background and no new intent arrived.
            Log.d("MainActivity", "Found shared preference flag to open Alexa calling screen")
            // Clear the flag
            prefs.edit().putBoolean("open_alexa_calling", false).apply()
            // Send a message to Flutter to navigate to Alexa calling screen
            // Add a small delay to ensure Flutter is ready
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                Log.d("MainActivity", "Sending navigation message to Flutter from shared preference after delay")
                flutterEngine?.dartExecutor?.binaryMessenger?.let { messenger ->
                    MethodChannel(messenger, "com.eltedex.lakemedical/navigation").invokeMethod("openAlexaCalling", null)
                    Log.d("MainActivity", "Navigation message sent to Flutter from shared preference")
                } ?: run {
                    Log.e("MainActivity", "Flutter engine not available for navigation from shared preference")
                }
            }, 1000)
        }
        // Fallback for openCallInterface via shared preference
        Log.d("MainActivity", "[FD-FALLBACK] Checking shared preference fallback for open_fall_detection")
        // Same 100 ms fallback as in handleIntent, so the order of the two navigations is the same
        // on both paths.
        val shouldOpenCallInterface = prefs.getBoolean("open_fall_detection", false)
        if (shouldOpenCallInterface) {
            Log.d("MainActivity", "[FD-FALLBACK] Found shared preference flag to open FallDetectionScreen in handleIntent/onResume")
            prefs.edit().putBoolean("open_fall_detection", false).apply()
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                Log.d("MainActivity", "[FD-FALLBACK] About to send MethodChannel message openCallInterface to Flutter")
                flutterEngine?.dartExecutor?.binaryMessenger?.let { messenger ->
                    MethodChannel(messenger, "com.eltedex.lakemedical/navigation").invokeMethod("openCallInterface", null)
                    Log.d("MainActivity", "[FD-FALLBACK] Navigation message sent to Flutter for openCallInterface from shared preference")
                } ?: run {
                    Log.e("MainActivity", "[FD-FALLBACK] Flutter engine not available for navigation from shared preference (openCallInterface)")
                }
            }, 100)
        }
        
        // Check if service is running, start if needed
        try {
            // Unlike startNativeFallDetectionService, a missing key means disabled here. For
            // example, enabled=true, user_id present and user_group "16" goes on to the running
            // check, while any other group or a null user_id does nothing.
            val isEnabled = prefs.getBoolean("fall_detection_enabled", false)
            val userId = prefs.getString("user_id", null)
            val userGroup = prefs.getString("user_group", null)
            
            // Start service if fall detection is enabled and patient is logged in
            if (isEnabled && userId != null && (userGroup == "patient" || userGroup == "16")) {
                Log.d("MainActivity", "Patient logged in, ensuring service is running")
                // The start intent is sent only when the service reports it is not running, so
                // returning to the foreground repeatedly does not issue redundant start commands.
                if (!FallDetectionService.isServiceRunning()) {
                    Log.d("MainActivity", "Service not running, starting it")
                    val serviceIntent = Intent(this, FallDetectionService::class.java)
                    serviceIntent.action = "com.eltedex.lakemedical.START_SERVICE"
                    startForegroundService(serviceIntent)
                }
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "Error checking service status: ${e.message}")
        }
    }
    
    /**
     * Only logs. No state is saved or released when the activity leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        Log.d("MainActivity", "onPause called")
    }

    /**
     * Only logs. A pending filePickerResult is not answered or cleared here.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d("MainActivity", "onDestroy called")
    }

    /**
     * These properties are initialized when the activity is constructed, which happens before
     * configureFlutterEngine reads them, even though they are declared further down.
     */
    private val FILE_PICKER_CHANNEL = "com.eltedex.lakemedical/file_picker"
    /**
     * Arbitrary request code that must differ from any other startActivityForResult code this
     * activity uses.
     */
    private val FILE_PICKER_REQUEST_CODE = 1001

    /**
     * Channel handled by the voice service handler in configureFlutterEngine.
     */
    private val VOICE_SERVICE_CHANNEL = "com.eltedex.lakemedical/voice_service"

    // The intent whose openAlexaCalling extra onResume has sent
    private var resumeHandledIntent: Intent? = null

    // For file picker result handling
    private var filePickerResult: MethodChannel.Result? = null

    /**
     * Results with other request codes are ignored. A cancel or a missing data intent is reported
     * to Dart as success(null), not as an error. Clearing filePickerResult afterwards ensures each
     * pickFile call is answered at most once.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_PICKER_REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                // The returned URI can be null even with RESULT_OK, and then Dart receives null as
                // the file name.
                val uri = data.data
                val fileName = uri?.let { getFileName(it) }
                filePickerResult?.success(fileName)
            } else {
                filePickerResult?.success(null)
            }
            filePickerResult = null
        }
    }

    private fun getFileName(uri: Uri): String? {
        var result: String? = null
        if (uri.scheme == "content") {
            val cursor: Cursor? = contentResolver.query(uri, null, null, null, null)
            // use closes the cursor even if reading the name throws. A null cursor skips the block
            // and leaves result null for the fallback below.
            cursor?.use {
                if (it.moveToFirst()) {
                    val nameIndex = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    result = it.getString(nameIndex)
                }
            }
        }
        if (result == null) {
            result = uri.path
            // A null path gives cut = -1, so result stays null. A path with no '/' is returned
            // whole.
            val cut = result?.lastIndexOf('/') ?: -1
            if (cut != -1) {
                result = result?.substring(cut + 1)
            }
        }
        return result
    }
}
