// Stand-in for Flutter's BinaryMessenger (the embedding is not served here). No codec: objects pass
// as they are. One handler per channel name; a later one replaces the earlier. It also offers the
// Dart end, which tests and the console use in place of the Dart screens.
package io.flutter.plugin.common

class BinaryMessenger {
    private val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    /** What reached Dart, in order: (channel, MethodCall) for each invokeMethod, (channel, event) for each event. */
    val toDart = ArrayList<Pair<String, Any?>>()

    internal fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) methodHandlers.remove(channel) else methodHandlers[channel] = handler
    }

    internal fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?) {
        if (handler == null) streamHandlers.remove(channel) else streamHandlers[channel] = handler
    }

    /** Dart end: a method call as Dart sends it; the reply may be answered later. */
    fun sendFromDart(channel: String, method: String, arguments: Any? = null): DartReply {
        val reply = DartReply()
        val handler = methodHandlers[channel]
        if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** Dart end: listens on an event channel; what the app's sink sends is added to [toDart]. */
    fun listenFromDart(channel: String) {
        streamHandlers[channel]?.onListen(null, EventChannel.EventSink { toDart += channel to it })
    }

    fun cancelFromDart(channel: String) {
        streamHandlers[channel]?.onCancel(null)
    }
}

/** The reply Dart gets: a success value, an error, or not implemented. */
class DartReply : MethodChannel.Result {
    var answered = false
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    override fun success(result: Any?) { answered = true; value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answered = true; this.errorCode = "$errorCode: $errorMessage"
    }
    override fun notImplemented() { answered = true; notImplemented = true }

    override fun toString() = when {
        !answered -> "(no reply yet)"
        notImplemented -> "not implemented"
        errorCode != null -> "error $errorCode"
        else -> "success $value"
    }
}
