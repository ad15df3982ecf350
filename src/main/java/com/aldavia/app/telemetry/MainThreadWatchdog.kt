/*
 * Detects main-thread stalls with a one-second loop on a background thread that posts a heartbeat
 * to the main looper. While a heartbeat is still waiting, the detector may have a main-thread
 * stack sampled; once the heartbeat runs, the captured stack is reported with the duration the
 * detector returns. start, stop and each loop pass share one monitor, and a second start while
 * running does nothing.
 */
package com.aldavia.app.telemetry

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import com.aldavia.network.telemetry.CrashFrames
import com.aldavia.network.telemetry.StallDetector

class MainThreadWatchdog(private val report: (List<String>, Long) -> Unit) {
    @Volatile
    private var worker: HandlerThread? = null
    private val main = Handler(Looper.getMainLooper())
    @Volatile
    private var acknowledged = true
    @Volatile
    private var started = 0L
    @Volatile
    private var finished = 0L
    private var captured: List<String>? = null
    private val detector = StallDetector()

    @Synchronized
    fun start() {
        if (worker != null) return
        val thread = HandlerThread("TelemetryWatchdog").also(HandlerThread::start)
        worker = thread
        val checks = Handler(thread.looper)
        acknowledged = true
        captured = null
        detector.reset()
        checks.post(object : Runnable {
            override fun run() {
                // Shutdown only swaps the worker reference under this monitor, so a
                // completed main-thread sample cannot slip through after stop returns.
                synchronized(this@MainThreadWatchdog) {
                    // A pass belonging to a stopped or replaced worker exits without reposting,
                    // which ends that loop.
                    if (worker !== thread) return
                    val now = SystemClock.uptimeMillis()
                    // The last heartbeat ran, so any stall is closed out and a new heartbeat is
                    // posted.
                    if (acknowledged) {
                        val summary = detector.recovered(finished)
                        // A report needs both a duration from the detector and a stack captured
                        // during the stall.
                        if (summary != null) captured?.let { report(it, summary) }
                        captured = null
                        started = now
                        detector.posted(now)
                        acknowledged = false
                        main.post {
                            // A post scheduled before shutdown can still run after the
                            // worker is quit. Never commit that late timestamp.
                            if (worker === thread) {
                                finished = SystemClock.uptimeMillis()
                                acknowledged = true
                            }
                        }
                    } else if (detector.shouldSample(now, debugger = false)) {
                        captured = Looper.getMainLooper().thread.stackTrace
                            .map(CrashFrames::frame).let(CrashFrames::clean)
                    }
                    checks.postDelayed(this, 1000)
                }
            }
        })
    }

    @Synchronized
    fun stop() {
        // quitSafely lets messages that are already due finish, and the worker check in the loop
        // stops them from doing more.
        worker?.quitSafely()
        worker = null
        captured = null
        detector.reset()
    }
}
