package com.aldavia.app.speaking

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.onLongClick
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpShape
import com.aldavia.designsystem.TpSpace
import com.aldavia.domain.SentenceScore
import com.aldavia.domain.ShouldScore
import com.aldavia.domain.WordScore
import com.aldavia.network.NaturalResult
import kotlinx.coroutines.launch

@Composable
fun UserBubble(
    text: String,
    score: SentenceScore? = null,
    pending: Boolean = false,
    shouldScore: Boolean = ShouldScore.accepts(text),
    natural: NaturalResult? = null,
    naturalWaiting: Boolean = false,
    autoNatural: Boolean = false,
    onNatural: suspend () -> NaturalResult,
    onNaturalWord: (String) -> Unit,
    onNaturalPlay: (String, Any) -> Unit,
    onWord: (WordScore) -> Unit = {},
    onRecall: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
) {
    // Keyed on text and natural, so a new sentence or a new supplied result discards any fetched
    // result and starts again from natural.
    var result by remember(text, natural) { mutableStateOf(natural) }
    var loading by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val canRecallOrDelete = onRecall != null || onDelete != null
    fun request() {
        // Taps and the auto effect while a request runs are ignored, so only one onNatural call is
        // in flight at a time.
        if (loading) return
        failed = false
        loading = true
        scope.launch {
            // Any exception from onNatural becomes null, which shows the retry prompt instead of
            // ending the composition.
            val next = runCatching { onNatural() }.getOrElse { null }
            result = next
            failed = next == null
            loading = false
        }
    }
    // Reruns when text or autoNatural changes, but fetches only when no result exists, so a
    // supplied natural suppresses the automatic request.
    LaunchedEffect(text, autoNatural) {
        if (autoNatural && result == null) {
            request()
        }
    }

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(TpSpace.tiny),
        horizontalAlignment = Alignment.End,
    ) {
        Box(
            Modifier
                .fillMaxWidth(.94f)
                .background(Tp.mine, TpShape.userBubble)
                .messageLongPress({ if (canRecallOrDelete) sending = true })
                .semantics(mergeDescendants = false) {
                    // The accessibility long-click is added only when recall or delete exists,
                    // matching the pointer long-press.
                    if (canRecallOrDelete) {
                        onLongClick("消息操作") {
                            sending = true
                            true
                        }
                    }
                },
        ) {
            Box(
                Modifier.padding(TpSpace.regular),
                contentAlignment = Alignment.TopStart,
            ) {
                PronunciationMarks(text, score, pending, shouldScore, result?.bad, onWord)
            }
            if (sending) {
                MessageMenu(onRecall, onDelete, onDismiss = { sending = false })
            }
        }
        // The waiting line also covers a wait signalled by the caller, but only until some result
        // is present.
        if (loading || (naturalWaiting && result == null)) {
            SpeakText("正在想更自然的说法…", 14, Tp.soft)
        }
        if (failed) {
            ActionText("暂时没拿到，点一下重试") { request() }
        }
        result?.let { current ->
            val better = current.better
            // A changed result with a blank better sentence falls through to the "already natural"
            // line rather than an empty card.
            if (current.changed && !better.isNullOrBlank()) {
                Column(
                    Modifier.fillMaxWidth(.94f).background(Tp.paper, TpShape.cardSmall)
                        .padding(TpSpace.compact)
                        .testTag("natural-card"),
                    verticalArrangement = Arrangement.spacedBy(TpSpace.tiny),
                    horizontalAlignment = Alignment.Start,
                ) {
                    SpeakText("更自然", 13, Tp.soft)
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            // Shown unscored and without marks; word taps go to onNaturalWord.
                            PronunciationMarks(
                                better,
                                score = null,
                                shouldScore = false,
                                onPlainWord = onNaturalWord,
                                showMarks = false,
                            )
                        }
                        SpeakerAction(onClick = { source -> onNaturalPlay(better, source) })
                    }
                }
            } else {
                SpeakText("这句已经很自然了", 14, Tp.ok)
            }
        }
    }
}
