package com.eltedex.lakemedical

import android.app.Service
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Plays Android's part for started services under Robolectric, which only records them: runs each
 * start and stop the app asked for through a service controller, one instance per service class.
 */
object ServiceHost {
    private val controllers = LinkedHashMap<String, ServiceController<out Service>>()

    fun run() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        do {
            shadowOf(Looper.getMainLooper()).idle()
            val started = app.nextStartedService?.also { intent ->
                val name = intent.component!!.className
                val controller = controllers.getOrPut(name) {
                    @Suppress("UNCHECKED_CAST")
                    Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
                }
                controller.withIntent(intent).startCommand(0, 1)
                if (shadowOf(controller.get()).isStoppedBySelf) destroy(name)
            }
            val stopped = app.nextStoppedService?.also { destroy(it.component!!.className) }
        } while (started != null || stopped != null)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Service> get(type: Class<T>): T? = controllers[type.name]?.get() as T?

    fun destroy(name: String) {
        controllers.remove(name)?.destroy()
    }

    fun destroyAll() = controllers.keys.toList().forEach(::destroy)
}
