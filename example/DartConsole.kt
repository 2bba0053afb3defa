package com.eltedex.lakemedical

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/**
 * The start: a console that plays the Dart screens. Android (Robolectric) launches MainActivity, then
 * each line `<channel> <method> [json object of arguments]` on standard input goes to
 * com.eltedex.lakemedical/<channel> as Dart sends it. After the posted work has run, it prints the
 * reply, each call the app made to Dart and each event on native_events.
 */
class DartConsole : AppTest() {

    @Test
    fun run() {
        launch()
        messenger.listenFromDart("com.eltedex.lakemedical/native_events")
        println("ready: <channel> <method> [json object of arguments]")
        generateSequence(::readLine).filter { it.isNotBlank() }.forEach { line ->
            val words = line.trim().split(Regex("\\s+"), limit = 3)
            val arguments = words.getOrNull(2)?.let { JSONObject(it) }?.let { json ->
                json.keys().asSequence().associateWith { key -> json.get(key).takeIf { it != JSONObject.NULL } }
            }
            val reply = dart(words[0], words.getOrElse(1) { "" }, arguments)
            ServiceHost.run()
            idle(2000)
            println("reply: $reply")
            messenger.toDart.forEach { (channel, message) -> println("to Dart on ${channel.substringAfter('/')}: $message") }
            messenger.toDart.clear()
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(DartConsole::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
