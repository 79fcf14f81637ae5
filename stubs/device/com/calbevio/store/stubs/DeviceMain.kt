// Device stand-in's console: README's start command runs main, which starts a Robolectric session
// with MainActivity and reads commands from standard input, one a line (see README.md).
package com.calbevio.store.stubs

import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The Robolectric config pins one fixed display of 360 by 780 dp and API level 35, whereas real
 * phones differ in screen size and Android version.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w360dp-h780dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceSession {
    @Test
    fun run() {
        val device = Device().launch()
        println("ready (commands: show, tap TEXT, type LABEL=TEXT, scroll TEXT, back, wait TEXT, pick FILE, shot FILE.png, toast, clip, intents, files, restart, quit)")
        while (true) {
            print("> ")
            System.out.flush()
            val line = readlnOrNull()?.trim() ?: break
            if (line.isEmpty()) continue
            val command = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            try {
                when (command) {
                    "show" -> { device.idle(); device.screen().forEach(::println) }
                    "tap" -> device.tap(arg)
                    "type" -> device.type(arg.substringBefore('='), arg.substringAfter('=', ""))
                    "scroll" -> device.scroll(arg)
                    "back" -> device.back()
                    "wait" -> println(if (device.waitFor(arg)) "shown: $arg" else "not shown: $arg")
                    "pick" -> device.pick(File(arg))
                    "shot" -> { device.idle(); device.screenshot(File(arg)); println("saved ${File(arg).absolutePath}") }
                    "toast" -> { device.idle(); device.toasts().forEach { println("toast: $it") } }
                    "clip" -> println("clipboard: ${device.clipboard()}")
                    "intents" -> device.intents().forEach { println("intent: ${it.action} ${it.dataString ?: ""} ${it.type ?: ""} ${it.extras?.let { e -> e.keySet().associateWith { k -> e.get(k) } } ?: ""}".trim()) }
                    "files" -> { device.idle(); device.files().forEach { println("file: ${it.name} ${it.length()} bytes (${it.parentFile?.name})") } }
                    "restart" -> device.restart()
                    "quit" -> break
                    else -> println("unknown command: $command")
                }
                if (command in setOf("tap", "type", "back", "pick", "restart")) device.idle(600)
            } catch (e: Exception) {
                println("error: ${e.message}")
            }
        }
        device.close()
    }
}

fun main() {
    val result = JUnitCore.runClasses(DeviceSession::class.java)
    result.failures.forEach { println("device stand-in failed: ${it.message}\n${it.trace}") }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}
