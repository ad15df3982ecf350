/*
 * Serializable tally of a sum, a count and example strings.
 */
package com.aldavia.domain

import kotlinx.serialization.Serializable

@Serializable
data class PhoneProgress(
    val sum: Long = 0L,
    val count: Int = 0,
    val examples: List<String> = emptyList(),
) {
    /**
     * A zero count yields 0.0 instead of NaN; sum 7 over count 2 gives 3.5.
     */
    val average: Double
        get() = if (count == 0) 0.0 else sum.toDouble() / count.toDouble()
}
