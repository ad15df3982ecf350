package com.aldavia.domain

import java.time.LocalDate

data class ProgressData(
    val days: Map<String, ProgressDay> = emptyMap(),
    val weeks: Map<String, ProgressWeek> = emptyMap(),
    val meta: ProgressMeta = ProgressMeta(),
) {
    // Streak over the dates of all checked-in days.
    fun streak(today: LocalDate): StreakResult = StreakCalculator.calculate(days.filterValues { it.checkedIn }.keys.map { LocalDate.parse(it) }.toSet(), today)
    /**
     * Keeps days whose key has the same monday() as week; every key must be an ISO date or
     * LocalDate.parse throws.
     */
    fun weekDays(week: LocalDate): Collection<ProgressDay> = days.filterKeys { monday(LocalDate.parse(it)) == monday(week) }.values
    // Mean score of the week, or null when the week has no scores.
    fun average(week: LocalDate): Double? = weekDays(week).sumOf { it.scoreCount }.takeIf { it != 0 }?.let { count -> weekDays(week).sumOf { it.scoreSum }.toDouble() / count }
    /**
     * Null when no week has a best sentence.
     */
    fun best(): BestSentence? = weeks.values.mapNotNull { it.best }.maxByOrNull { it.score }
}
