package com.aldavia.app.speaking

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpButton
import com.aldavia.designsystem.TpIconButton
import com.aldavia.designsystem.TpIcons
import com.aldavia.designsystem.TpPill
import com.aldavia.designsystem.TpShape
import com.aldavia.designsystem.TpSpace
import com.aldavia.domain.PronunciationBand
import com.aldavia.domain.QuotaPercent

@Composable fun SpeakText(text: String, size: Int = 16, color: Color = Tp.ink, modifier: Modifier = Modifier) {
    val weight = if (size >= 20) FontWeight.SemiBold else FontWeight.Normal
    // Line height is 1.45× the size, so 16 gives 23.2sp. Sizes of 20 and up are semibold.
    BasicText(text, style = TextStyle(color, size.sp, weight, lineHeight = (size * 1.45).sp), modifier = modifier)
}

@Composable fun ActionText(text: String, onClick: () -> Unit) {
    // Dispatches on the exact label string, so renaming a label changes which widget it gets. Any
    // label not listed, such as "我知道了", becomes a compact TpButton.
    when (text) {
        "翻译" -> TpPill(text, onClick = onClick)
        "‹ 返回" -> TpIconButton(TpIcons.back, "返回", onClick)
        "打字", "收起键盘" -> LabeledSpeakingAction(TpIcons.keyboard, text, onClick)
        else -> TpButton(text, onClick, Modifier, compact = true)
    }
}

private fun band(score: Int) = when (PronunciationBand.of(score)) {
    PronunciationBand.GOOD -> Tp.ok
    PronunciationBand.FAIR -> Tp.warn
    PronunciationBand.POOR -> Tp.bad
}

@Composable
fun QuotaRing(percent: Int?, modifier: Modifier = Modifier) {
    percent?.let(QuotaPercent::fromServer)
    val quotaDialog = remember { mutableStateOf(false) }
    // 30% and above is ok, 10–29% is warn, below 10% is bad, and unknown is soft.
    val ringColor = when {
        percent == null -> Tp.soft
        percent >= 30 -> Tp.ok
        percent >= 10 -> Tp.warn
        else -> Tp.bad
    }
    // Maps 0–100 percent onto degrees, so 25% gives a 90° sweep. A null percent animates toward 0.
    val sweep = animateFloatAsState(
        targetValue = ((percent ?: 0) * 3.6f),
        animationSpec = tween(durationMillis = 350),
        label = "quotaRemaining",
    )
    Box(
        modifier
            .size(TpSpace.touch)
            .clip(TpShape.button)
            .clickable(role = Role.Button) { quotaDialog.value = true }
            .semantics(mergeDescendants = false) {
                contentDescription = if (percent == null) "口语额度未知" else "剩余口语额度 $percent%"
            },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(
            Modifier
                .size(TpSpace.icon)
                .testTag("quota-ring")
                .padding(3.dp),
        ) {
            // The full track is drawn first so the coloured arc paints over it.
            drawArc(Tp.line2, 0f, 360f, false, style = Stroke(3.dp.toPx(), cap = StrokeCap.Round))
            // A null or zero percent leaves only the grey track. Dropping to 0 removes the arc at
            // once rather than animating it down.
            if ((percent ?: 0) > 0) {
                // The arc starts at -90°, the top of the circle, and sweeps clockwise by the
                // animated value.
                drawArc(ringColor, -90f, sweep.value, false, style = Stroke(3.dp.toPx(), cap = StrokeCap.Round))
            }
        }
    }
    if (quotaDialog.value) {
        SpeakingDialog(
            onDismiss = { quotaDialog.value = false },
        ) {
            SpeakText(if (percent == null) "口语额度未知" else "剩余口语额度 $percent%")
            ActionText("我知道了") { quotaDialog.value = false }
        }
    }
}
