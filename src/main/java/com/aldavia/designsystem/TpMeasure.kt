/*
 * Fixed dp dimensions for strokes, corner radii, controls, images and upper size limits, held as
 * constants in one object in ascending order, from 0 dp up to 650 dp.
 */
package com.aldavia.designsystem

import androidx.compose.ui.unit.dp

object TpMeasure {
    val zero = 0.dp
    val size0_5 = 0.5.dp
    val outline = 1.5.dp
    val size1_6 = 1.6.dp
    val strongOutline = 2.dp
    val ringStroke = 3.dp
    val progress = 5.dp
    val tight = 6.dp
    val inset = 10.dp
    val cardSmall = 18.dp
    /**
     * Same numbers as the TpShape radii cardLarge, cardSmall and button, but held separately, so
     * changing one set does not change the other.
     */
    val cardLarge = 22.dp
    val buttonRadius = 28.dp
    val thumbnailSmall = 30.dp
    val decoration = 36.dp
    val calendarCell = 40.dp
    val compactControl = 44.dp
    val size46 = 46.dp
    val field = 54.dp
    val emptyInset = 60.dp
    val avatar = 64.dp
    val size66 = 66.dp
    val sourcePhoto = 92.dp
    val profileAvatar = 96.dp
    val sceneTile = 140.dp
    val sourcePhotoTall = 150.dp
    val heroPhoto = 170.dp
    val freshCard = 220.dp
    val size250 = 250.dp
    val size420 = 420.dp
    /**
     * Both are plain dp values. Any maximum width or height has to be applied by the caller.
     */
    val lookupMax = 600.dp
    val sheetMax = 650.dp
}
