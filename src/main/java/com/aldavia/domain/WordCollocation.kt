package com.aldavia.domain

/** An English collocation paired with its Chinese text. */
data class WordCollocation(
    /** The English phrase. */
    val en: String,
    /** The Chinese text for the phrase. */
    val zh: String,
)
