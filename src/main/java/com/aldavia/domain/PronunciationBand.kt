/*
 * Maps a score to bands: 80 and up GOOD, 60 to 79 FAIR, lower POOR.
 */
package com.aldavia.domain

enum class PronunciationBand {
    GOOD,
    FAIR,
    POOR,
    ;

    companion object {
        fun of(score: Int): PronunciationBand = when {
            score >= 80 -> GOOD
            score >= 60 -> FAIR
            else -> POOR
        }
    }
}
