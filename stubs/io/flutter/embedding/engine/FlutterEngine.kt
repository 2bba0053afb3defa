// Stand-in for Flutter's FlutterEngine (the embedding is not served here): no Dart VM, only the
// messenger that carries the channels and the plugin registry.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = Plugins(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor.binaryMessenger))

    fun destroy() = plugins.removeAll()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    /** Attaches each added plugin with the application context and the engine's messenger. */
    class Plugins(private val binding: FlutterPlugin.FlutterPluginBinding) {
        private val attached = ArrayList<FlutterPlugin>()

        fun add(plugin: FlutterPlugin) {
            attached += plugin
            plugin.onAttachedToEngine(binding)
        }

        fun removeAll() {
            attached.forEach { it.onDetachedFromEngine(binding) }
            attached.clear()
        }
    }
}
