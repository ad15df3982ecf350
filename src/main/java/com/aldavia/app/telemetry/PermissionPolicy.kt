/*
 * Reports a permission result only while paused, and not when it was denied earlier with no
 * rationale shown.
 */
package com.aldavia.app.telemetry

fun shouldReportPermission(
    paused: Boolean,
    deniedBefore: Boolean,
    rationaleBefore: Boolean
): Boolean = paused && (!deniedBefore || rationaleBefore)
