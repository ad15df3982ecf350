package com.aldavia.app.speaking

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpButton
import com.aldavia.designsystem.TpShape
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpText

// Track ring (tinted when the quota is used up) plus a rounded progress arc drawn counter-clockwise from the top.
private fun DrawScope.drawQuotaRing(percent: Int?, progressColor: Color, progressState: State<Float>) {
    // Only an exact 0 tints the track. A null percent keeps the plain line colour, like any
    // nonzero value.
    drawArc(
        color = if (percent == 0) Tp.bad.copy(alpha = 0.25f) else Tp.line,
        startAngle = -90f,
        sweepAngle = 360f,
        useCenter = false,
        style = Stroke(width = 2.dp.toPx()),
    )
    // Negating the sweep draws the arc counter-clockwise from the top. progressState is read as
    // degrees, so 90f draws a quarter ring.
    drawArc(
        color = progressColor,
        startAngle = -90f,
        sweepAngle = -progressState.value,
        useCenter = false,
        style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round),
    )
}

@Composable
private fun quotaRingContent(percent: Int?, quotaState: MutableState<Boolean>) {
    Column(
        modifier = Modifier
            .background(Tp.paper, TpShape.card)
            .padding(TpSpace.page),
        verticalArrangement = Arrangement.spacedBy(TpSpace.regular),
    ) {
        BasicText("今日口语额度", style = TpText.cardTitle)
        // A null percent gets its own text instead of rendering "剩余 null%".
        BasicText(if (percent == null) "口语额度未知" else "剩余 $percent%", style = TpText.body)
        // This is the only place here that writes quotaState, setting it to false.
        TpButton("知道了", { quotaState.value = false }, secondary = true)
    }
}
