package com.aldavia.app.today

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpSpace
import java.time.LocalDate
import java.time.YearMonth

/**
 * This order must stay Monday-first to match the blank count the grid uses.
 */
private val weekNames = listOf("一", "二", "三", "四", "五", "六", "日")

/**
 * Month calendar: a header with previous/next month arrows, the weekday names,
 * then the days of the month in rows of seven.
 */
@Composable
private fun MonthGrid(

    month: YearMonth,
    onMonth: (YearMonth) -> Unit,
    selected: LocalDate,
    today: LocalDate,
    pick: (LocalDate) -> Unit,
    modifier: Modifier,
) {
    // the next-month arrow is only enabled while the shown month is before today's month
    val isPastMonth = month < YearMonth.from(today)

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(TpSpace.small),
    ) {
        // month header: ‹ year年month月 ›
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Going back is never limited. Only the forward arrow depends on today.
            MonthArrow("上个月", isForward = false, enabled = true) { onMonth(month.minusMonths(1)) }
            BasicText(
                text = "${month.year}年${month.monthValue}月",
                modifier = Modifier.weight(1f),
                style =
                    TextStyle(
                        color = Tp.ink,
                        fontSize = TpFontSize.size13,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    ),
            )
            MonthArrow("下个月", isForward = true, enabled = isPastMonth) { onMonth(month.plusMonths(1)) }
        }
        // ISO dayOfWeek runs from Monday = 1 to Sunday = 7, so a month that starts on a Sunday
        // gets 6 blank cells and one that starts on a Monday gets none.
        val leadingBlanks = month.atDay(1).dayOfWeek.value - 1 // Mon = 0
        val days: List<LocalDate?> =
            List(leadingBlanks) { null } + (1..month.lengthOfMonth()).map { month.atDay(it) }
        // weekday names, then one row per week
        Column(verticalArrangement = Arrangement.spacedBy(TpSpace.tiny)) {
            Row(horizontalArrangement = Arrangement.spacedBy(TpSpace.tiny), verticalAlignment = Alignment.Top) {
                weekNames.forEach { n ->
                    BasicText(
                        text = n,
                        modifier = Modifier.weight(1f),
                        style =
                            TextStyle(
                                color = Tp.soft,
                                fontSize = TpFontSize.size10_5,
                                textAlign = TextAlign.Center,
                            ),
                    )
                }
            }
            days.chunked(7).forEach { week ->
                Row(horizontalArrangement = Arrangement.spacedBy(TpSpace.tiny), verticalAlignment = Alignment.Top) {
                    // The last chunk can hold fewer than seven cells, and getOrNull fills it out
                    // with spacers so every column keeps the same width. For example, 6 blanks
                    // plus 31 days make 37 cells, so the last row has 1 day and 6 spacers.
                    repeat(7) { i ->
                        val d = week.getOrNull(i)
                        // Blank cells still take a weight so each day stays in its weekday column.
                        if (d == null) Spacer(Modifier.weight(1f))
                        else {
                            DayCell(d, d == selected, today, true, pick, Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}
