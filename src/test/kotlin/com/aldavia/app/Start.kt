package com.aldavia.app

import android.os.Looper
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import java.io.File
import java.util.concurrent.TimeUnit
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: the stand-in server on 127.0.0.1, MainActivity inside Robolectric, what it shows rendered
 * to target/start.png (or -Daldavia.startPng; a 1080x2340 px phone at density 2.625) and its texts printed.
 * `mvn -B -q test-compile exec:java@start`
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        startApp(File(System.getProperty("aldavia.startPng") ?: "target/start.png")).forEach(::println)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            // Robolectric's main thread and the AWT thread outlive main: leave the JVM here.
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/** Starts MainActivity against the stand-in server, renders one second of it to [png] and gives the texts on screen. */
fun startApp(png: File): List<String> {
    val activity = AppHarness.launch()
    val scene = ImageComposeScene(1080, 2340, Density(2.625f), content = activity.hostContent()!!)
    // One second of frames, the main Looper's clock moving with the frame clock.
    var image = scene.render(0)
    for (frame in 1..60) {
        shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS)
        image = scene.render(frame * 16_000_000L)
    }
    png.absoluteFile.parentFile.mkdirs()
    png.writeBytes(image.encodeToData(EncodedImageFormat.PNG)!!.bytes)
    println("server ${AppHarness.server.base}; ${activity.javaClass.simpleName} in ${activity.application.javaClass.simpleName}; screen -> $png")
    return scene.semanticsOwners.flatMap { texts(it.rootSemanticsNode) }.also { scene.close() }
}

private fun texts(node: SemanticsNode): List<String> =
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
