package com.aldavia.app.today

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.aldavia.app.speaking.PartnerAvatar
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpText
import java.time.YearMonth

// Content of the Today practice card: partner avatar, prompt text and a chevron.
@Composable private fun ColumnScope.todayPracticeCard(avatar: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(TpSpace.compact),
        verticalAlignment = Alignment.CenterVertically
    ) {
        PartnerAvatar(avatar, "Sam")
        // Weight 1f gives the prompt all width left after the avatar and chevron, so the chevron
        // always sits at the row's end.
        BasicText("和 Sam 聊聊今天吧", Modifier.weight(1f), style = TpText.cardTitle)
        BasicText("›", style = TpText.caption)
    }
}

private fun setTodayMonth(month: YearMonth, state: MutableState<YearMonth>) {
    // Writing the state makes any composition that read it recompose with the new month.
    state.value = month
}

/**
 * Reading value inside composition subscribes the caller to later changes of this state.
 */
private fun dayCellValue(value: State<Float>): Float = value.value.toFloat()
