/*
 * Re-runs assessment on audio kept from an earlier attempt. Invoking it sends retained.wav and
 * this word to assess, together with the shared retry-audio map, pending set and score state.
 */
package com.aldavia.app.speaking

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.aldavia.app.AppServices
import com.aldavia.domain.SceneWord
import com.aldavia.domain.SentenceScore
import com.aldavia.media.PronunciationAssessor
import com.aldavia.network.SpeakSession

internal class RetryAssessment(
    private val word: SceneWord,
    private val retained: RetainedPracticeAudio,
    private val retryAudio: SnapshotStateMap<String, RetainedPracticeAudio>,
    private val model: SpeakingModel,
    private val services: AppServices,
    private val pending: MutableState<Set<String>>,
    private val session: SpeakSession,
    private val assessor: PronunciationAssessor,
    private val scores: MutableState<Map<String, SentenceScore>>
) {
    suspend operator fun invoke() {
        // From the retained entry only wav is read. This class neither reads nor changes
        // retryAudio itself; it only passes it on.
        assess(
            retryAudio = retryAudio,
            model = model,
            services = services,
            pending = pending,
            session = session,
            assessor = assessor,
            scores = scores,
            word = word,
            audio = retained.wav
        )
    }
}
