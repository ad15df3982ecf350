/*
 * Guards a retry of a retained recording's assessment and launches a RetryAssessment run in the
 * given scope, passing along the shared pending set, retry audio, model, session, assessor and
 * scores.
 */
package com.aldavia.app.speaking

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.aldavia.app.AppServices
import com.aldavia.domain.SceneWord
import com.aldavia.domain.SentenceScore
import com.aldavia.media.PronunciationAssessor
import com.aldavia.network.SpeakSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Retries assessment of a scene word's retained recording, unless a run is
// already pending for the word or its retry back-off has not yet elapsed.
internal class SceneWordRetryAction(
    private val word: SceneWord,
    private val retained: RetainedPracticeAudio,
    private val services: AppServices,
    private val scope: CoroutineScope,
    private val pending: MutableState<Set<String>>,
    private val retryAudio: SnapshotStateMap<String, RetainedPracticeAudio>,
    private val model: SpeakingModel,
    private val session: SpeakSession,
    private val assessor: PronunciationAssessor,
    private val scores: MutableState<Map<String, SentenceScore>>,
) : () -> Unit {
    override fun invoke() {
        // Pending runs are keyed by the word's English text, so another tap while a run is in
        // flight does nothing.
        if (word.en in pending.value) return
        // retryAt is compared with System.nanoTime, so it must be a monotonic nanosecond deadline;
        // until it passes, a toast is shown instead.
        if (retained.retryAt > System.nanoTime()) {
            services.setToast("跟读暂时失败，请重试")
            return
        }
        scope.launch { RetryAssessment(word, retained, retryAudio, model, services, pending, session, assessor, scores)() }
    }
}
