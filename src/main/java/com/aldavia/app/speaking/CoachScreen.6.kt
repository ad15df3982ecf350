package com.aldavia.app.speaking

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldavia.designsystem.Tp

/** The small rotating arc shown while a coach session is generated. */
@Composable
private fun CoachSpinner() {
    val transition = rememberInfiniteTransition(label = "coach-generating")
    // A linear 900ms turn keeps the speed constant, and 360 wraps back to 0 with no visible jump.
    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing)),
        label = "rotation"
    )
    Canvas(modifier = Modifier.size(16.dp)) {
        // The 90-degree gap left by a 270-degree sweep is what makes the rotation visible.
        drawArc(
            color = Tp.soft,
            startAngle = rotation,
            sweepAngle = 270f,
            useCenter = false,
            style = Stroke(width = 2.dp.toPx())
        )
    }
}

/** One pill action. Unless compact, the single-line text shrinks to fit the width. */
@Composable
private fun CoachAction(
    text: String,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // Only the non-compact pill gets a 48dp minimum touch height. Its 10dp vertical padding plus a
    // 21.75sp line is about 41.75dp at default font scale, so the minimum adds height.
    val horizontal = if (compact) 14.dp else 10.dp
    Box(
        modifier = modifier
            .then(if (compact) Modifier else Modifier.heightIn(min = 48.dp))
            .clip(CircleShape)
            .background(Tp.practiceAction)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = horizontal, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        // Filling the width gives auto-size a fixed width to fit into. The 15sp to 7.5sp range in
        // 0.5sp steps allows 16 sizes. Compact text keeps 15sp at its natural width.
        BasicText(
            text = text,
            modifier = if (compact) Modifier else Modifier.fillMaxWidth(),
            maxLines = 1,
            autoSize = if (compact) null else TextAutoSize.StepBased(
                minFontSize = 7.5.sp,
                maxFontSize = 15.sp,
                stepSize = 0.5.sp
            ),
            style = TextStyle(
                color = Tp.ink,
                fontSize = 15.sp,
                lineHeight = 21.75.sp,
                textAlign = TextAlign.Center
            )
        )
    }
}
