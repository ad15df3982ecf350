/*
 * Serializable daily flags; its methods return updated copies instead of mutating.
 */
package com.aldavia.domain

import kotlinx.serialization.Serializable

@Serializable
data class DayProgress(
    val todayDone: Boolean = false,
    val spoke: Boolean = false,
    val flowSpoke: Boolean = false,
) {
    val hidesMyWords: Boolean get() = !spoke && !flowSpoke

    /**
     * Clears flowSpoke but leaves spoke, so hidesMyWords stays false after any earlier speech.
     */
    fun didCapturePhoto(): DayProgress =
        copy(todayDone = true, flowSpoke = false)

    fun didSpeak(): DayProgress =
        copy(spoke = true, flowSpoke = true)
}
