package com.aldavia.domain

/**
 * A marked word: [text] is the displayed text, [word] the marked word, and
 * [mine] whether the word belongs to the user.
 */
data class MarkedWord(
    val text: String,
    val word: String,
    val mine: Boolean,
)
