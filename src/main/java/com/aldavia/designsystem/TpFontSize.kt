/*
 * Defines shared text-size tokens in sp units, so sizes scale with the user's font-size setting.
 * An underscore in a name stands for the decimal point, so size13_5 is 13.5.sp.
 */
package com.aldavia.designsystem

import androidx.compose.ui.unit.sp

/**
 * Typography size tokens.
 * Use these instead of raw `N.sp` literals in Composable code.
 */
object TpFontSize {
    /**
     * The tokens are listed from largest to smallest.
     */
    val size56  = 56.sp
    val size40  = 40.sp
    val size30  = 30.sp
    val size28  = 28.sp
    val size26  = 26.sp
    val size23  = 23.sp
    val size22  = 22.sp
    val size21  = 21.sp
    val size20  = 20.sp
    val size18  = 18.sp
    val size17  = 17.sp
    val size16  = 16.sp
    val size15  = 15.sp
    val size14  = 14.sp
    val size13_5 = 13.5.sp
    val size13  = 13.sp
    val size12_5 = 12.5.sp
    val size12  = 12.sp
    val size11_5 = 11.5.sp
    val size11  = 11.sp
    val size10_5 = 10.5.sp
    val size10  = 10.sp
    val size9_8 = 9.8.sp
    val size1   = 1.sp
}
