/*
 * Shrinks or grows a composable while its interaction source reports a press. The scale is
 * animated from 1 to `targetScale` with the design system's press motion and back on release.
 */
package com.aldavia.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import com.aldavia.designsystem.Motion

@Composable
fun Modifier.pressScale(interaction: InteractionSource, targetScale: Float): Modifier {
    val pressed by interaction.collectIsPressedAsState()
    val scale by
        animateFloatAsState(
            if (pressed) targetScale else 1f,
            animationSpec = Motion.press(),
            label = "press"
        )
    // The scale is applied at draw time, so layout size and position stay unchanged; 0.95 only
    // shrinks the drawing.
    return graphicsLayer {
        scaleX = scale
        scaleY = scale
    }
}
