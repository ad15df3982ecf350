/*
 * Computes streak figures from check-ins no later than today, walked in ascending order.
 * Consecutive days extend the run, and a one-day gap becomes a makeup day at most once per
 * Monday-started week. The final run counts as current only if it still reaches today.
 */
package com.aldavia.domain

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

fun LocalDate.monday(): LocalDate = with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

@JvmName("mondayOf")
fun monday(date: LocalDate): LocalDate = date.monday()

object StreakCalculator {
    fun calculate(checkIns: Set<LocalDate>, today: LocalDate): StreakResult {
        val dates = checkIns.filterTo(sortedSetOf()) { it <= today }
        val makeup = mutableSetOf<LocalDate>()
        val usedWeeks = mutableSetOf<LocalDate>()
        var run = 0
        var previous: LocalDate? = null
        var longest = 0

        dates.forEach { date ->
            run = when (previous) {
                date.minusDays(1) -> run + 1
                // A single missed day is bridged as a makeup day, at most once per week
                date.minusDays(2) -> {
                    val yesterday = date.minusDays(1)
                    // Uses the later check-in's week: Monday and Wednesday make Tuesday a makeup
                    // day, and a second gap that week restarts the run at 1.
                    if (usedWeeks.add(date.monday())) {
                        makeup += yesterday
                        run + 2
                    } else {
                        1
                    }
                }
                else -> 1
            }
            longest = maxOf(longest, run)
            previous = date
        }

        val missedYesterday = today !in dates && today.minusDays(1) !in dates && today.minusDays(2) in dates
        val usedThisWeek = today.monday() in usedWeeks
        // A missed yesterday still keeps the run current while this week's makeup is unused, since
        // checking in today would bridge it.
        val current = if (previous == today || previous == today.minusDays(1) || missedYesterday && !usedThisWeek) run else 0
        return StreakResult(makeup, current, longest, usedThisWeek, missedYesterday, dates)
    }
}
