/*
 * Formats instants and dates as Chinese month-day, weekday and hour-minute labels, reading
 * instants in the device's default time zone.
 */
package com.aldavia.app.archive

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object DayText {
    private val weekdays = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

    fun date(instant: Instant): LocalDate = instant.atZone(ZoneId.systemDefault()).toLocalDate()

    fun monthDay(date: LocalDate): String = "${date.monthValue}月${date.dayOfMonth}日"

    fun monthDay(instant: Instant): String = monthDay(date(instant))

    /**
     * dayOfWeek.value runs from 1 (Monday) to 7 (Sunday), so subtracting one indexes the
     * Monday-first list.
     */
    fun title(date: LocalDate): String = "${monthDay(date)} ${weekdays[date.dayOfWeek.value - 1]}"

    fun time(instant: Instant): String {
        val value = instant.atZone(ZoneId.systemDefault())
        // Uses a zero-padded 24-hour clock, so 9:05 gives 09:05.
        return "%02d:%02d".format(value.hour, value.minute)
    }
}
