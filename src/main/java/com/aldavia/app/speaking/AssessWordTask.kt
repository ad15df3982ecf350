/*
 * Scores a recording against a scene word's English text, picking sentence or single-word
 * assessment by its shape.
 */
package com.aldavia.app.speaking

import com.aldavia.domain.SceneWord
import com.aldavia.domain.SentenceScore
import com.aldavia.domain.WordScore
import com.aldavia.media.PronunciationAssessor

internal class AssessWordTask(
    private val word: SceneWord,
    private val assessor: PronunciationAssessor,
    private val wav: ByteArray,
) {
    suspend operator fun invoke(): SentenceScore? =
        if (word.en.trim().contains(' ')) {
            assessor.sentence(wav, word.en)
        } else {
            // A lone word score becomes a sentence score holding that score and one entry; null
            // stays null.
            assessor.word(wav, word.en)?.let { SentenceScore(it.score, listOf(it)) }
        }
}
