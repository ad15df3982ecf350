/*
 * Computes progress views from ProgressData weeks keyed by monday(date) as text: top phone gains,
 * a six-week vocabulary curve and whether a weekly summary is due. Callers pass the date or time
 * in.
 */
package com.aldavia.domain

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

object ProgressRules {
    fun improvements(data: ProgressData, today: LocalDate): List<PhoneImprovement> {
        val currentMonday = monday(today).toString()
        val currentWeek = data.weeks[currentMonday] ?: return emptyList()
        // Each current phone is compared with the oldest earlier week holding it. Gains sort
        // largest first, ties by phone, and the top three are kept: 70→82 ranks above 60→70.
        return currentWeek.phones.mapNotNull { (phone, current) ->
            val previous = data.weeks.toSortedMap()
                .filterKeys { it < currentMonday }
                .values.firstOrNull { it.phones.containsKey(phone) }
                ?.phones?.get(phone)
            // Both weeks need at least five samples and a strict rise; equal averages drop out.
            if (previous == null || previous.count < 5 || current.count < 5 || current.average <= previous.average) {
                null
            } else PhoneImprovement(phone, previous.average, current.average, current.examples)
        }.sortedWith(compareByDescending<PhoneImprovement> { it.after - it.before }.thenBy { it.phone })
            .take(3)
    }

    fun vocabularyCurve(data: ProgressData, today: LocalDate): List<VocabularyPoint> {
        val firstWeek = monday(today).minusWeeks(5)
        // Totals start from the highest value before the window, or 0, and only rise, so a missing
        // week repeats the last point.
        var currentSeen = (data.weeks.filterKeys { LocalDate.parse(it) < firstWeek }
            .values.maxOfOrNull { it.seen } ?: 0).coerceAtLeast(0)
        var currentMastered = (data.weeks.filterKeys { LocalDate.parse(it) < firstWeek }
            .values.maxOfOrNull { it.mastered } ?: 0).coerceAtLeast(0)
        return (0L..5L).map { offset ->
            val week = firstWeek.plusWeeks(offset)
            data.weeks[week.toString()]?.let {
                currentSeen = maxOf(currentSeen, it.seen)
                currentMastered = maxOf(currentMastered, it.mastered)
            }
            VocabularyPoint(week, currentSeen, currentMastered)
        }
    }

    fun shouldGenerateSummary(data: ProgressData, now: ZonedDateTime): Boolean {
        val shanghai = now.withZoneSameInstant(ZoneId.of("Asia/Shanghai"))
        // Due only from 20:00 Sunday Shanghai time, once per week key, and only after some
        // activity that week.
        if (shanghai.dayOfWeek != DayOfWeek.SUNDAY || shanghai.hour < 20) return false
        val week = monday(shanghai.toLocalDate())
        return week.toString() !in data.meta.generatedSummaries &&
            data.weekDays(week).any { it.spoken > 0 || it.photos > 0 || it.checkedIn }
    }
}
