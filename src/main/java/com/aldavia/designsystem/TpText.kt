/*
 * Text styles that set size, line height and, for most, weight and color. No style sets a font
 * family, so text uses the default family.
 */
package com.aldavia.designsystem

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object TpText {
    val largeTitle = TextStyle(
        color = Tp.ink,
        fontSize = 34.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 42.sp,
    )
    val pageTitle = TextStyle(
        color = Tp.ink,
        fontSize = 28.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 36.sp,
    )
    val cardTitle = TextStyle(
        color = Tp.ink,
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 28.sp,
    )
    /**
     * With no weight set, text renders at normal weight. Line height is 1.5 times the size: 24
     * over 16.
     */
    val body = TextStyle(
        color = Tp.ink,
        fontSize = 16.sp,
        lineHeight = 24.sp,
    )
    val caption = TextStyle(
        color = Tp.soft,
        fontSize = 13.sp,
        lineHeight = 20.sp,
    )
    /**
     * Only this style leaves color unspecified. When it is merged, the color of the other style or
     * the surrounding text is kept.
     */
    val nav = TextStyle(
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 16.sp,
    )
}
