package com.aldavia.app.speaking

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.aldavia.app.AppServices
import com.aldavia.domain.SceneWord
import com.aldavia.domain.SentenceScore
import com.aldavia.media.PronunciationAssessor
import com.aldavia.media.Recording
import com.aldavia.network.SpeakSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * One-shot assessment of a newly captured recording; RetryAssessment reuses retained audio instead
 * and deletes nothing.
 */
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
        // Cleanup runs under NonCancellable because a cancelled coroutine would otherwise throw
        // before the delete; Dispatchers.IO keeps the file call off the caller's thread.
        try {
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
