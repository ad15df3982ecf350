package com.aldavia.app

import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.ComposeUiTest
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

/**
 * Lets Compose (the desktop test API's AWT thread and test dispatcher) and Robolectric's paused main
 * Looper (Dispatchers.Main, Handler posts, runOnUiThread) take turns until both are idle; with [advanceMs]
 * Robolectric's clock also moves on to the delayed main-Looper tasks (delays, postDelayed) due within it.
 * Call on the test thread, which is Robolectric's main thread.
 */
fun settle(advanceMs: Long = 0, composeWaitForIdle: () -> Unit) {
    val looper = shadowOf(Looper.getMainLooper())
    val until = SystemClock.uptimeMillis() + advanceMs
    repeat(200) {
        composeWaitForIdle()
        if (looper.isIdle) {
            val next = looper.nextScheduledTaskTime.toMillis()
            if (next == 0L || next > until) return
            looper.idleFor(next - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS)
        } else looper.idle()
    }
    error("Compose and the main Looper did not settle")
}

fun ComposeUiTest.settle(advanceMs: Long = 0) = settle(advanceMs) { waitForIdle() }

/** Settles until [done] holds, giving background work (network, disk) real time in between. */
fun ComposeUiTest.settleUntil(timeoutMs: Long = 10_000, done: ComposeUiTest.() -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        settle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out after $timeoutMs ms" }
        Thread.sleep(20)
    }
}
