/*
 * Checks StreakCalculator.calculate, which takes a set of check-in days and today's date. It
 * returns the current and longest run, the make-up days used and an optional notice. days builds
 * the set as offsets from a Monday, so 0 is Monday and 6 is Sunday.
 */
package com.aldavia.domain

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StreakRulesTest {
    private val mon = LocalDate.parse("2026-11-02")
    private fun days(vararg offsets: Long) = offsets.map { mon.plusDays(it) }.toSet()

    @Test fun oneMakeupDayPerIsoWeekBridgesAGap() {
        // Mon, Tue, Thu: Wednesday is bridged.
        val bridged = StreakCalculator.calculate(days(0, 1, 3), mon.plusDays(3))
        assertEquals(4, bridged.current)
        assertEquals(setOf(mon.plusDays(2)), bridged.makeupDays)
        // A second gap in the same week restarts the run.
        val second = StreakCalculator.calculate(days(0, 2, 4), mon.plusDays(4))
        // Offsets 0, 2 and 4 spend the make-up on Tuesday, and the Thursday gap then breaks the
        // run, leaving only Friday.
        assertEquals(1, second.current)
        // The longest run is Monday through the bridged Tuesday to Wednesday: three days.
        assertEquals(3, second.longest)
        // The next week has its own make-up day.
        assertEquals(8, StreakCalculator.calculate(days(0, 2, 3, 4, 5, 7), mon.plusDays(7)).current)
    }

    @Test fun missedYesterdayKeepsTheRunOnlyWhileTheWeeksMakeupIsUnused() {
        // Offsets 0 and 1 with today at 3 miss yesterday, yet the run stays at 2 and the notice
        // for an unused make-up appears.
        val open = StreakCalculator.calculate(days(0, 1), mon.plusDays(3))
        assertEquals(2, open.current)
        assertEquals("今天拍一张或练一段，自动补签，连续不断", open.notice)
        // Offsets 0, 2 and 3 spend the make-up on Tuesday, so missing Friday with today at 5 drops
        // the run to 0, with the spent notice.
        val spent = StreakCalculator.calculate(days(0, 2, 3), mon.plusDays(5))
        assertEquals(0, spent.current)
        assertEquals("本周补签已用完，今天打卡就重新开始", spent.notice)
        // When today itself is checked in, there is no notice.
        assertNull(StreakCalculator.calculate(days(0, 1), mon.plusDays(1)).notice)
        // Future check-ins are ignored.
        assertEquals(1, StreakCalculator.calculate(days(0, 1), mon).current)
    }
}
