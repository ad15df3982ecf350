/*
 * Builds ProgressData by hand, with days and weeks keyed by ISO date strings, and runs it through
 * MilestoneRules.evaluate and ProgressRules. today is a Thursday and monday is the start of its
 * ISO week. Weekly entries are keyed by each week's Monday, so week offsets are taken from monday.
 */
package com.aldavia.domain

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ProgressRulesTest {
    private val today = LocalDate.parse("2026-11-05") // Thursday
    private val monday = LocalDate.parse("2026-11-02")

    /**
     * Keeps only the ids of earned milestones. The empty map and null fill the inputs these tests
     * do not use.
     */
    private fun earned(data: ProgressData, mastered: Int = 0) =
        MilestoneRules.evaluate(data, today, mastered, emptyMap(), null).filter { it.earned }.map { it.id }.toSet()

    @Test fun milestonesFollowCountsStreakAndWeeklyAverage() {
        val days = mapOf(
            "2026-11-02" to ProgressDay(photos = 1, checkedIn = true, scoreSum = 425, scoreCount = 5),
            "2026-11-03" to ProgressDay(coachBasic = 1, spoken = 1, checkedIn = true),
            "2026-11-04" to ProgressDay(checkedIn = true),
        )
        val ids = earned(ProgressData(days), mastered = 10)
        // Three check-ins running up to yesterday earn streak-3. Five scores summing to 425
        // average 85, which earns week-80.
        assertEquals(setOf("photo-1", "coach-1", "spoken-1", "streak-3", "words-10", "week-80"), ids)
        // Four scores are not a week, however high.
        val fewScores = days + ("2026-11-02" to ProgressDay(photos = 1, checkedIn = true, scoreSum = 400, scoreCount = 4))
        // Four scores summing to 400 average 100, yet week-80 is missing, so a minimum number of
        // scores applies before the average counts.
        assertFalse("week-80" in earned(ProgressData(fewScores)))
    }

    @Test fun phoneImprovementsNeedFiveSamplesInBothWeeksAndARise() {
        val last = monday.minusWeeks(1).toString()
        val data = ProgressData(weeks = mapOf(
            last to ProgressWeek(phones = mapOf("θ" to PhoneProgress(300, 5), "æ" to PhoneProgress(400, 5), "ʃ" to PhoneProgress(200, 4))),
            monday.toString() to ProgressWeek(phones = mapOf(
                "θ" to PhoneProgress(450, 5, listOf("think")), "æ" to PhoneProgress(350, 5), "ʃ" to PhoneProgress(450, 5))),
        ))
        // Only θ qualifies. æ falls from 400 to 350, and ʃ had just four samples last week.
        val improved = ProgressRules.improvements(data, today)
        assertEquals(listOf("θ"), improved.map { it.phone })
        // Scores are the sum divided by the sample count: 300 / 5 = 60 before and 450 / 5 = 90
        // after.
        assertEquals(60.0 to 90.0, improved[0].before to improved[0].after)
    }

    @Test fun vocabularyCurveHasSixWeeklyPointsThatNeverDip() {
        val data = ProgressData(weeks = mapOf(
            monday.minusWeeks(8).toString() to ProgressWeek(seen = 7, mastered = 2),
            monday.minusWeeks(3).toString() to ProgressWeek(seen = 12, mastered = 5),
            monday.minusWeeks(1).toString() to ProgressWeek(seen = 9, mastered = 1),
        ))
        val curve = ProgressRules.vocabularyCurve(data, today)
        // The curve has six points, oldest first, ending at this week's Monday.
        assertEquals((5L downTo 0L).map { monday.minusWeeks(it) }, curve.map { it.week })
        // The entry eight weeks back is outside the window yet fills the first points. Gaps repeat
        // the previous value, and last week's 9 is replaced by the earlier 12, matching a running
        // maximum.
        assertEquals(listOf(7, 7, 12, 12, 12, 12), curve.map { it.seen })
        assertEquals(listOf(2, 2, 5, 5, 5, 5), curve.map { it.mastered })
    }

    @Test fun summaryIsDueFromSunday2000ShanghaiOncePerActiveWeek() {
        val active = ProgressData(days = mapOf("2026-11-04" to ProgressDay(photos = 1)))
        // Sunday 20:00 in Shanghai at the end of the active week is the first moment the summary
        // is due.
        val sunday = ZonedDateTime.of(2026, 11, 8, 20, 0, 0, 0, ZoneId.of("Asia/Shanghai"))
        assertTrue(ProgressRules.shouldGenerateSummary(active, sunday))
        // 19:59 in Shanghai, even when expressed in UTC.
        assertFalse(ProgressRules.shouldGenerateSummary(active, sunday.minusMinutes(1).withZoneSameInstant(ZoneId.of("UTC"))))
        // With no activity, no summary is due.
        assertFalse(ProgressRules.shouldGenerateSummary(ProgressData(), sunday))
        // generatedSummaries holds the week's Monday key. Once it is present, that week is not
        // summarised again.
        val done = active.copy(meta = ProgressMeta(generatedSummaries = setOf("2026-11-02")))
        assertFalse(ProgressRules.shouldGenerateSummary(done, sunday))
    }
}
