/*
 * Factory functions that pair a given size with a font family from TpFonts. Unlike TpText, they
 * set no color or line height.
 */
package com.aldavia.designsystem

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

object TpType {
    fun english(
        size: TextUnit,
        weight: EnglishWeight = EnglishWeight.EXTRABOLD,
    ) = TextStyle(
        fontFamily = TpFonts.nunito,
        fontWeight = when (weight) {
            EnglishWeight.SEMIBOLD -> FontWeight.SemiBold
            EnglishWeight.EXTRABOLD -> FontWeight.ExtraBold
        },
        fontSize = size,
    )

    /**
     * No weight is set, so the family's normal weight is used.
     */
    fun display(size: TextUnit) = TextStyle(
        fontFamily = TpFonts.dmSerif,
        fontSize = size,
    )

    fun serif(
        size: TextUnit,
        emphasized: Boolean = false,
    ) = TextStyle(
        fontFamily = TpFonts.lora,
        fontWeight = if (emphasized) FontWeight.SemiBold else FontWeight.Medium,
        fontSize = size,
    )

    enum class EnglishWeight {
        SEMIBOLD,
        EXTRABOLD,
    }
}
