/*
 * Turns a finished recording into coach feedback. A stage switch picks understanding or
 * assessment, and a callable class feeds a scene word, shared Compose state and services into
 * assess, then deletes the file. A third function runs transcription and scoring side by side and
 * writes each result into its own state.
 */
package com.aldavia.app.speaking

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.aldavia.app.AppServices
import com.aldavia.domain.SceneWord
import com.aldavia.domain.SentenceScore
import com.aldavia.media.PronunciationAssessor
import com.aldavia.media.Recording
import com.aldavia.network.SpeakSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** 录完一段：阶段 1 做理解，其余阶段做评估。 */
internal suspend fun assessRecording(stage: Int, run: CoachSession, value: Recording) {
    // Any stage other than 1, including 0 or negative values, is treated as assessment.
    if (stage == 1) run.understand(wav = value.wav) else run.assess(value.wav)
}

internal class AssessRecording(
    private val word: SceneWord,
    private val recording: Recording,
    private val retryAudio: SnapshotStateMap<String, RetainedPracticeAudio>,
    private val model: SpeakingModel,
    private val services: AppServices,
    private val pending: MutableState<Set<String>>,
    private val session: SpeakSession,
    private val assessor: PronunciationAssessor,
    private val scores: MutableState<Map<String, SentenceScore>>
) {
    suspend operator fun invoke() {
        try {
            // If assess throws or is cancelled, the exception still reaches the caller after the
            // file deletion in finally completes.
            assess(
                retryAudio = retryAudio,
                model = model,
                services = services,
                pending = pending,
                session = session,
                assessor = assessor,
                scores = scores,
                word = word,
                audio = recording.wav
            )
        } finally {
            // The recording file is removed even when assessment fails or is cancelled.
            withContext(NonCancellable + Dispatchers.IO) { DeleteRecordingFile(recording).invoke() }
        }
    }
}

internal suspend fun assessRecording(
    scope: CoroutineScope,
    model: SpeakingModel,
    result: Recording,
    reference: String,
    session: SpeakSession,
    assessor: PronunciationAssessor,
    transcript: MutableState<String?>,
    score: MutableState<SentenceScore?>
) {
    // Both jobs are started before either is awaited, so transcription and scoring run at the same
    // time.
    val asr = scope.async { model.asrTranscript(result, reference, session) }
    // Scoring gives up after 15 seconds and yields no score.
    val assessment = scope.async {
        withTimeoutOrNull(15_000L) { assessor.sentence(result.wav, reference) }
    }
    // The transcript is written first; if that job throws, the score state is left unchanged.
    transcript.value = asr.await()
    score.value = assessment.await()
}
