/*
 * Orders application exit records by timestamp, oldest first.
 */
package com.aldavia.app.telemetry

import android.app.ApplicationExitInfo
import kotlin.comparisons.compareValues

internal class ExitTimestampComparator : Comparator<ApplicationExitInfo> {
    /**
     * Equal timestamps compare as 0, so their relative order depends on the sort used.
     */
    override fun compare(
        left: ApplicationExitInfo,
        right: ApplicationExitInfo
    ) = compareValues(left.timestamp, right.timestamp)
}
