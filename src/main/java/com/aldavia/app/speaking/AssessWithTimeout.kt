/*
 * Runs AssessWordTask for one word but gives up after fifteen seconds.
 */
package com.aldavia.app.speaking

import com.aldavia.domain.SceneWord
import com.aldavia.domain.SentenceScore
import com.aldavia.media.PronunciationAssessor
import kotlinx.coroutines.withTimeoutOrNull

internal class AssessWithTimeout(
    private val word: SceneWord,
    private val assessor: PronunciationAssessor,
    private val wav: ByteArray,
) {
    /**
     * Returns null both when the assessor yields no score and when 15,000 ms pass first.
     */
    suspend operator fun invoke(): SentenceScore? =
        withTimeoutOrNull(15_000) { AssessWordTask(word, assessor, wav)() }
}
