/*
 * Draws 22 emoji pieces that fall down the screen, spin one full turn and fade out, each driven by
 * its own 0-to-1 animation with a random horizontal spot and start delay.
 */
package com.aldavia.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseIn
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import kotlin.random.Random

/** Falling, spinning emoji that fade out as they drop. */
@Composable
fun Confetti(emojis: List<String>) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Remembered so each piece keeps its horizontal fraction (0 until 1) and delay (0 to 499
        // ms) across recompositions.
        val seeds = remember { List(22) { Random.nextFloat() to Random.nextInt(500) } }
        val h = constraints.maxHeight.toFloat()
        val w = constraints.maxWidth.toFloat()
        seeds.forEachIndexed { i, (xf, delay) ->
            val p = remember { Animatable(0f) }
            LaunchedEffect(Unit) {
                // Ease-in makes each fall start slowly and speed up over 1600 ms.
                p.animateTo(1f, tween(1600, delayMillis = delay, easing = EaseIn))
            }
            BasicText(
                emojis[i % emojis.size],
                style = TextStyle(fontSize = 20.sp),
                modifier = Modifier.graphicsLayer {
                    // Keeps the emoji inside the width: with w 1000, width 40 and xf 0.5, x is
                    // 480.
                    translationX = (w - size.width) * xf
                    // Starts 40 px above the top and ends at 90% of the height minus 40.
                    translationY = h * 0.9f * p.value + -40f
                    rotationZ = p.value * 360f
                    alpha = 1f - p.value
                },
            )
        }
    }
}
