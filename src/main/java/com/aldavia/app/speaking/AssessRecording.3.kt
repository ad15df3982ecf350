package com.aldavia.app.speaking

import androidx.compose.runtime.MutableState
import com.aldavia.domain.SentenceScore
import com.aldavia.media.PronunciationAssessor
import com.aldavia.media.Recording
import com.aldavia.network.SpeakSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

private suspend fun assessRecording(
    scope: CoroutineScope,
    model: SpeakingModel,
    result: Recording,
    reference: String,
    session: SpeakSession,
    assessor: PronunciationAssessor,
    transcript: MutableState<String?>,
    score: MutableState<SentenceScore?>
) {
    // Recognition and scoring start together, so the wait is bounded by the slower of the two
    // rather than their sum.
    val asr = scope.async { recognize(model, result, reference, session) }
    // Scoring gives up after 15 seconds and yields no score.
    val assessment = scope.async {
        withTimeoutOrNull(15_000L) { assessor.sentence(result.wav, reference) }
    }
    // The transcript is set as soon as recognition returns, before the score is awaited.
    transcript.value = asr.await()
    score.value = assessment.await()
}
