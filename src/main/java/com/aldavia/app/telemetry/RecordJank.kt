/*
 * Records a main-thread stall as a "jank" event with its stack and duration.
 */
package com.aldavia.app.telemetry

fun TelemetryRuntime.recordJank(stack: List<String>, duration: Long) {
    save("jank", stack, duration = duration)
}
