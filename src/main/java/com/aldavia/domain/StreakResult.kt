/*
 * Holds a streak calculation's output; notice returns a prompt only when yesterday was missed,
 * worded by whether this week's makeup is spent.
 */
package com.aldavia.domain

import java.time.LocalDate

data class StreakResult(
    val makeupDays: Set<LocalDate>,
    val current: Int,
    val longest: Int,
    val usedThisWeek: Boolean,
    val missedYesterday: Boolean,
    val practiceDays: Set<LocalDate>
) {
    val notice: String?
        get() = when {
            !missedYesterday -> null
            usedThisWeek -> "本周补签已用完，今天打卡就重新开始"
            else -> "今天拍一张或练一段，自动补签，连续不断"
        }
}
