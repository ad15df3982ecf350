/*
 * Renders one scene vocabulary card in Compose: the English word, its translation, an
 * accent-dependent phonetic line, a speaker button and a tap-to-talk recorder whose recording is
 * scored. Per-word state lives in the injected state holders, keyed by word.en: expanded, scores,
 * pending and retryAudio. Because expanded holds a single nullable word, at most one word's
 * examples show for a given holder. Each click handler is wrapped in remember, keyed on the values
 * it captures, so recomposition reuses it until one of those values changes.
 */
package com.aldavia.app.speaking

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.aldavia.app.AppServices
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpType
import com.aldavia.domain.Accent
import com.aldavia.domain.SceneWord
import com.aldavia.domain.SentenceScore
import com.aldavia.domain.WORD_ACCENT
import com.aldavia.domain.WordScore
import com.aldavia.media.AudioRecorder
import com.aldavia.media.PronunciationAssessor
import com.aldavia.network.SpeakSession
import kotlinx.coroutines.CoroutineScope

@Suppress("RedundantVisibilityModifier")
internal class SceneWordCardContent(
    val word: SceneWord,
    val expanded: MutableState<String?>,
    val scores: MutableState<Map<String, SentenceScore>>,
    val pending: MutableState<Set<String>>,
    val retryAudio: SnapshotStateMap<String, RetainedPracticeAudio>,
    val speaking: Boolean,
    val recorder: AudioRecorder,
    val permission: suspend () -> Boolean,
    val services: AppServices,
    val model: SpeakingModel,
    val session: SpeakSession,
    val assessor: PronunciationAssessor,
    val scope: CoroutineScope,
    val selected: MutableState<WordScore?>,
) {
    /**
     * Declared on ColumnScope so the row and the text lines below are emitted straight into the
     * caller's column.
     */
    @Composable
    public fun ColumnScope.Content(): Unit {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(TpSpace.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                BasicText(
                    word.en,
                    style = TpType.serif(TpFontSize.size20, true).copy(color = Tp.ink),
                )
                SpeakText(word.zh, 14, Tp.soft)
                // WORD_ACCENT picks between the US and UK transcription, and a blank result hides
                // the phonetic line entirely.
                val phonetic = if (WORD_ACCENT == Accent.US) word.ipaUs else word.ipaUk
                if (phonetic.isNotBlank()) {
                    SpeakText(phonetic, 13, Tp.soft)
                }
            }
            SpeakerAction(
                onClick = remember(scope, services, word) { SpeakWordLauncher(scope, services, word) },
            )
            // A null percent from the model falls back to 100, so the recorder always gets a
            // number.
            val recordingPercent = model.percent ?: 100
            TapToTalkButton(
                recorder,
                recordingPercent,
                remember(services) { StopSpeechAndClips(services)::invoke },
                permission,
                remember(scope, model, session, assessor, services, word) {
                    // Receives the finished recording and is handed the shared pending, retryAudio
                    // and scores holders, so it is the path through which a recording becomes a
                    // score or a retained retry.
                    AssessRecordingHandler(scope, word, retryAudio, model, services, pending, session, assessor, scores)
                },
                remember(services) { SetToast(services) },
                size = RecordingSize.SMALL,
                enabled = !speaking,
                processing = word.en in pending.value,
                processingLabel = "正在评分…",
            )
        }
        // An entry under word.en means an earlier attempt was kept for retry; while it exists the
        // retry action is offered.
        val audio = retryAudio[word.en]
        if (audio != null) {
            ActionText(
                "跟读暂时失败，请重试",
                remember(word, audio, services, scope, model, session, assessor) {
                    SceneWordRetryAction(word, audio, services, scope, pending, retryAudio, model, session, assessor, scores)
                },
            )
        }
        // Compares against word.en, so the label reads "收起例句" only when this card is the expanded
        // one.
        val expandedWord = expanded.value
        ActionText(
            if (expandedWord == word.en) "收起例句" else "查看例句",
            remember(word) { SceneWordExpandToggle(word, expanded) },
        )
        // Example sentences and their speaker show only while expanded names this word.
        if (expanded.value == word.en) {
            SpeakText(word.exampleEn)
            SpeakText(word.exampleZh, 14, Tp.soft)
            SpeakerAction(
                onClick = remember(scope, services, word) { SceneWordSpeakLauncher(scope, services, word) },
            )
        }
        // The score is looked up by word.en; with no entry, neither the marks nor the score action
        // are drawn.
        val score = scores.value[word.en]
        if (score != null) {
            // Tapping a marked word stores that word's score in selected.
            PronunciationMarks(
                word.en,
                score,
                onWord = remember { SceneWordSelectedSetter(selected) },
            )
            // Shows the overall score; its action selects a score derived from the sentence score
            // and the word when the marks themselves are not tapped.
            ActionText(
                "${score.overall} 分 · 查看发音",
                remember(score, word) { SceneWordFallbackSelect(score, word, selected) },
            )
        }
        // This text is drawn while word.en is in pending, the same test that sets the recorder's
        // processing flag.
        if (word.en in pending.value) {
            SpeakText("正在评分…", 14, Tp.soft)
        }
    }
}
