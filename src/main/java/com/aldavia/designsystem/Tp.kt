/*
 * Holds the app's fixed colour palette as one Compose Color per named role, so callers read a
 * property instead of writing hex inline. Each value is a 32-bit ARGB literal, and the leading FF
 * makes every colour fully opaque.
 */
package com.aldavia.designsystem

import androidx.compose.ui.graphics.Color

/**
 * AldaVia colour palette.
 */
object Tp {
    /**
     * Each strong colour in this file is followed by a Soft variant with a much lighter value, for
     * example gold B58A24 beside goldSoft FFF3CD.
     */
    val orange         = Color(0xFFD68642)
    val orangeSoft     = Color(0xFFFFEBDD)
    val gold           = Color(0xFFB58A24)
    val goldSoft       = Color(0xFFFFF3CD)

    val bg             = Color(0xFFFFF1EE)
    val paper          = Color(0xFFFFFAF3)
    val card           = Color(0xFFFFFFFF)

    val ink            = Color(0xFF2F2420)
    val soft           = Color(0xFF8B7B72)
    val line           = Color(0xFFEADFD3)

    val brand          = Color(0xFFFF6F61)
    val brandSoft      = Color(0xFFFFE3DF)

    val practiceAction = Color(0xFFF2E3C4)
    val samCard        = Color(0xFF8DBBE8)
    val unreadDot      = Color(0xFFFA5151)
    val topic          = Color(0xFF9A583D)
    val mine           = Color(0xFFFFD54A)
    val ai             = Color(0xFFB9AEA6)

    val warn           = Color(0xFFA77810)
    val bad            = Color(0xFFC44D43)
    val ok             = Color(0xFF3AA776)
    val okSoft         = Color(0xFFDFF3E9)

    val blue           = Color(0xFF4F7FD6)
    val blueSoft       = Color(0xFFE3ECFB)
}
