package com.aldavia.persistence

/**
 * Count belongs to date; once date is stale, countToday reports zero.
 */
data class TalkData(
    val messages: List<TalkMessage> = emptyList(),
    val settings: TalkSettings = TalkSettings(),
    val date: String = "",
    val count: Int = 0
) {
    /** Count for today; 0 when the stored date is not today's Beijing date. */
    fun countToday(now: Long): Int =
        if (date == beijingDate(now)) count else 0
}
