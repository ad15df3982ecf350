/*
 * Renders one scene-word row of a lazy list: it takes the item at the index, wraps it in a
 * SceneCard, and builds a SceneWordCardContent whose Content draws the card. The pending,
 * expanded, selected and scores states and the retryAudio map are passed as the same objects, so
 * writes made inside the card reach the caller and any other row given them.
 */
package com.aldavia.app.speaking

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.aldavia.app.AppServices
import com.aldavia.domain.SceneWord
import com.aldavia.domain.SentenceScore
import com.aldavia.domain.WordScore
import com.aldavia.media.AudioRecorder
import com.aldavia.media.PronunciationAssessor
import com.aldavia.network.SpeakSession
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.SceneWordItemContent(
    index: Int,
    items: List<Any?>,
    retryAudio: SnapshotStateMap<String, RetainedPracticeAudio>,
    scope: CoroutineScope,
    services: AppServices,
    model: SpeakingModel,
    speaking: Boolean,
    permission: suspend () -> Boolean,
    recorder: AudioRecorder,
    session: SpeakSession,
    assessor: PronunciationAssessor,
    pending: MutableState<Set<String>>,
    expanded: MutableState<String?>,
    selected: MutableState<WordScore?>,
    scores: MutableState<Map<String, SentenceScore>>,
) {
    // The item must be a SceneWord or this throws ClassCastException; an out-of-range index throws
    // before that.
    val word = items[index] as SceneWord
    SceneCard {
        // A new SceneWordCardContent is built on each recomposition; with makes it the receiver so
        // its Content member can be called.
        with(SceneWordCardContent(
            word = word,
            speaking = speaking,
            permission = permission,
            recorder = recorder,
            session = session,
            assessor = assessor,
            pending = pending,
            scores = scores,
            expanded = expanded,
            selected = selected,
            scope = scope,
            services = services,
            model = model,
            retryAudio = retryAudio,
        )) { Content() }
    }
}
