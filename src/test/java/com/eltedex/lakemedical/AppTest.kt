/*
 * Gives subclasses a fake device and helpers for the app. setUpDevice runs before each test,
 * launch builds MainActivity and its Flutter engine, and dart and navigation send and read channel
 * traffic through that engine's messenger. activity and launchedAt are replaced on every launch,
 * so messenger and idleSinceLaunch always refer to the latest launch.
 */
package com.eltedex.lakemedical

import android.app.Application
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.DartReply
import io.flutter.plugin.common.MethodCall
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** Starts the app as Android and the Dart screens do: MainActivity under Robolectric, channels from the Dart end. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val players = ArrayList<MediaPlayer>()
    lateinit var activity: ActivityController<MainActivity>
    val messenger: BinaryMessenger get() = activity.get().flutterEngine!!.dartExecutor.binaryMessenger

    @Before
    fun setUpDevice() {
        // Registers an accelerometer, so FallDetectionService finds a default sensor to listen to.
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        // Media info for the alarm resource's URI, 1000 ms long with no preparation delay, lets
        // MediaPlayer.create succeed under Robolectric.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.alarm}"),
            ShadowMediaPlayer.MediaInfo(1000, 0))
        // Records every player created, so tests can count the players and check their state.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    @After
    fun stopEverything() {
        ServiceHost.destroyAll()
        // The alarm player is held in the companion, not in a service instance, so without this
        // release it would carry over into the next test.
        FallDetectionService.stopAlarmStatic()
    }

    /**
     * Uptime at the last launch, which idleSinceLaunch measures from.
     */
    var launchedAt = 0L

    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        launchedAt = SystemClock.uptimeMillis()
        // setup() drives create, start, resume and visible; the new controller replaces the
        // previous one.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { activity = it }
    }

    fun dart(channel: String, method: String, arguments: Any? = null): DartReply =
        messenger.sendFromDart("com.eltedex.lakemedical/$channel", method, arguments)

    /** Names of the calls Dart got on the navigation channel. */
    fun navigation() = messenger.toDart.filter { it.first == "com.eltedex.lakemedical/navigation" }
        .map { (it.second as MethodCall).method }

    /**
     * Advances the main looper's clock by millis and runs whatever became due; 0 runs only what is
     * already queued.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper until [millis] after the last launch (setup itself lets a frame pass). */
    fun idleSinceLaunch(millis: Long) = idle(launchedAt + millis - SystemClock.uptimeMillis())

    fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Removes the intent it returns, so each call sees the next one; peekNextStartedService leaves
     * it queued.
     */
    fun nextStartedService(): Intent? = shadowOf(app).nextStartedService
}
