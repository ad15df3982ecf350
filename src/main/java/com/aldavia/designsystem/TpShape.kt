/*
 * Corner shapes for cards, buttons, pills and chat bubbles, built from RoundedCornerShape.
 */
package com.aldavia.designsystem

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object TpShape {
    val card = RoundedCornerShape(20.dp)
    val cardLarge = RoundedCornerShape(22.dp)
    val cardSmall = RoundedCornerShape(18.dp)
    val button = RoundedCornerShape(28.dp)
    /**
     * Compose limits each corner to half the shorter side, so 99 dp rounds the ends fully on
     * anything up to 198 dp tall.
     */
    val pill = RoundedCornerShape(99.dp)
    /**
     * Start and end follow layout direction, so the sharp 4 dp corner flips sides in right-to-left
     * layouts.
     */
    val aiBubble = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp, bottomEnd = 20.dp, bottomStart = 4.dp)
    val userBubble = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp, bottomEnd = 4.dp, bottomStart = 20.dp)
}
