/*
 * Turns a callback that takes a Recording into one that launches a coroutine in scope. That
 * coroutine builds a fresh AssessRecording for the recording and runs it. Every run gets the same
 * retry-audio map, pending set and score state.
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
import kotlinx.coroutines.launch

internal class AssessRecordingHandler(
    private val scope: CoroutineScope,
    private val word: SceneWord,
    private val retryAudio: SnapshotStateMap<String, RetainedPracticeAudio>,
    private val model: SpeakingModel,
    private val services: AppServices,
    private val pending: MutableState<Set<String>>,
    private val session: SpeakSession,
    private val assessor: PronunciationAssessor,
    private val scores: MutableState<Map<String, SentenceScore>>
) : (Recording) -> Unit {
    override fun invoke(recording: Recording) {
        // invoke returns before assessment starts, so several recordings can be in flight
        // together, all touching the same pending and scores.
        scope.launch {
            AssessRecording(
                word = word,
                recording = recording,
                retryAudio = retryAudio,
                model = model,
                services = services,
                pending = pending,
                session = session,
                assessor = assessor,
                scores = scores
            )()
        }
    }
}
