package com.aldavia.media

import com.aldavia.domain.SentenceScore
import com.aldavia.domain.WordScore

/** 发音评测。 */
interface PronunciationAssessor {
    /** 整句评测。 */
    suspend fun sentence(
        wav: ByteArray,
        refText: String,
        accent: String = "am",
    ): SentenceScore?

    /**
     * Single-word counterpart of sentence, with the same accent default.
     */
    suspend fun word(
        wav: ByteArray,
        word: String,
        accent: String = "am",
    ): WordScore?

    fun release()
}
