/*
 * Checks a fresh start rendered through startApp: it runs in AldaViaApp, shows the privacy gate's
 * two title texts first and its agree and decline buttons last, and writes a PNG larger than 1000
 * bytes.
 */
package com.aldavia.app

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start (MainActivity in AldaViaApp against the stand-in server) renders the privacy gate first. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsThePrivacyGate() {
        val png = File.createTempFile("start", ".png")
        val texts = startApp(png)
        assertTrue(RuntimeEnvironment.getApplication() is AldaViaApp)
        assertEquals(listOf("拍见英语", "欢迎使用拍见英语"), texts.take(2))
        assertEquals(listOf("同意并继续", "不同意"), texts.takeLast(2))
        assertTrue(png.length() > 1000)
        png.delete()
    }
}
