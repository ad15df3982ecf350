/*
 * Verifies that telemetry stays idle before privacy consent and that, after consent, events and a
 * crash report reach the server. Crashes are thrown on short-lived threads so they reach the
 * default uncaught-exception handler. The test installs a silent handler, waits for the app to
 * replace it after consent, and restores the previous handler in finally.
 */
package com.aldavia.app.auth

import com.aldavia.app.AldaViaApp
import com.aldavia.app.AppHarness
import com.aldavia.app.acceptPrivacy
import com.aldavia.app.runApp
import com.aldavia.app.settle
import com.aldavia.app.settleUntil
import com.aldavia.app.signIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 7: telemetry collects only after consent; its events and crash reports reach the server. */
@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    @Test
    fun eventsAndCrashReportReachServerOnlyAfterConsent() {
        val server = AppHarness.server
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The app's crash handler hands on to this one instead of ending the test JVM.
        val quiet = Thread.UncaughtExceptionHandler { _, _ -> }
        Thread.setDefaultUncaughtExceptionHandler(quiet)
        try {
            runApp { activity ->
                val telemetry = (activity.application as AldaViaApp).telemetry
                // Counts are taken first, so only reports added during this run are compared.
                val events = server.events.size
                val crashes = server.crashes.size
                // Six seconds give anything queued before consent the chance to be sent.
                settle(advanceMs = 6_000)
                crash(IllegalArgumentException("before consent"))
                // snapshot is a suspend call, hence runBlocking; nothing may be pending before
                // consent.
                assertTrue(runBlocking { telemetry.snapshot() }.pending.isEmpty())
                acceptPrivacy()
                // The app's own handler must be in place before the second crash, or that crash
                // would be swallowed by quiet.
                settleUntil { Thread.getDefaultUncaughtExceptionHandler() !== quiet }
                crash(IllegalStateException("after consent"))
                signIn("13800138071")
                settleUntil { server.crashes.size > crashes && server.events.size > events }
                // Only reports added since the start are read; the pre-consent exception must be
                // absent, leaving IllegalStateException alone.
                val sent = server.crashes.drop(crashes).map { it["exception_type"]!!.jsonPrimitive.content }
                assertEquals(listOf(IllegalStateException::class.java.name), sent)
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    /**
     * start then join makes the throw and the handler finish before the test continues.
     */
    private fun crash(error: Throwable) = Thread { throw error }.run { start(); join() }
}
