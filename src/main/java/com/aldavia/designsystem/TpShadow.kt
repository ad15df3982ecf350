/*
 * Two Compose Shadow specs tinted from Tp.ink at very low alpha. Card uses 1.6% alpha, a 5 dp
 * radius and a 2 dp offset downward.
 */
package com.aldavia.designsystem

import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

object TpShadow {
    val card = Shadow(
        color = Tp.ink.copy(alpha = 0.016f),
        radius = 5.dp,
        offset = DpOffset(0.dp, 2.dp),
    )
    /**
     * The negative y offset casts the shadow 4 dp upward, above the element.
     */
    val navigation = Shadow(
        color = Tp.ink.copy(alpha = 0.03f),
        radius = 20.dp,
        offset = DpOffset(0.dp, (-4).dp),
    )
}
