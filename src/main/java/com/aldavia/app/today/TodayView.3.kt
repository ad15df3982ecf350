package com.aldavia.app.today

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.aldavia.app.progress.progressData
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpText
import java.time.LocalDate

/**
 * Indexed by each day's position in the strip, so week(date) must return days in this same
 * Monday-first order; an eighth day would throw an index error.
 */
private val weekNames = listOf("一", "二", "三", "四", "五", "六", "日")

/** 7 列周条：周标签 + 日期网格 + 练习日散点 */
@Composable
private fun WeekStrip(
    date: java.time.LocalDate,
    today: java.time.LocalDate,
    onPick: (java.time.LocalDate) -> Unit,
    modifier: Modifier,
) {
    val days = week(date)
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(TpMeasure.tight),
        verticalAlignment = Alignment.Top,
    ) {
        // Each column takes weight 1, so the seven days share the row width equally.
        days.forEachIndexed { i, d ->
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(TpSpace.tiny),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BasicText(weekNames[i], style = TpText.caption)
                DayCell(d, d == date, today, false, onPick, Modifier.fillMaxWidth())
                // Non-practice days still draw the dot, just transparent, so every column keeps
                // the same height and the cells stay aligned.
                Box(
                    Modifier.size(TpSpace.tiny).background(
                        if (progressData().streak(today).practiceDays.contains(d)) Tp.brand else Color.Transparent,
                        CircleShape,
                    ),
                )
            }
        }
    }
}
