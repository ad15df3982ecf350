/*
 * Spacing steps and fixed layout heights or widths for navigation and camera elements, as dp
 * constants.
 */
package com.aldavia.designsystem

import androidx.compose.ui.unit.dp

object TpSpace {
    val hairline = 1.dp
    val tiny = 4.dp
    val small = 8.dp
    val compact = 12.dp
    val regular = 16.dp
    val page = 20.dp
    val section = 24.dp
    val large = 32.dp
    /**
     * 48 dp matches the common minimum touch-target size.
     */
    val touch = 48.dp
    val button = 50.dp
    val icon = 24.dp
    val navHeight = 72.dp
    val navItem = 56.dp
    val camera = 62.dp
    val cameraLift = 12.dp
    val cameraSlot = 76.dp
    val navClearance = 100.dp
}
