/*
 * Renders one conversation message as a list item, choosing among a placeholder for recalled
 * messages, a partner bubble for role "ai" and a user bubble for every other role. Word taps go to
 * lookup on partner text and natural suggestions, but to phoneme detail on the user's own words,
 * while actions built from the conversation and message handle replay, translation, deletion and
 * recall.
 */
package com.aldavia.app.speaking

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.aldavia.app.AppServices
import com.aldavia.domain.ShouldScore
import com.aldavia.domain.WordScore
import com.aldavia.network.NaturalResult
import com.aldavia.persistence.TalkMessage
import kotlinx.coroutines.CoroutineScope

/** 대화 목록의 메시지 한 개를 그린다. */
@Composable
fun LazyItemScope.MessageBubble(
    message: TalkMessage,
    conversation: TalkConversation,
    scope: CoroutineScope,
    model: SpeakingModel,
    services: AppServices,
    canReplay: Boolean,
    latestAi: Boolean,
    onLookup: (String) -> Unit,
    onHint: () -> Unit,
    onPhonemes: (WordScore) -> Unit,
) {
    val msg = message
    Box(
        modifier = Modifier.animateItem(fadeInSpec = null),
        contentAlignment = Alignment.TopStart,
    ) {
        // Recalled is checked first, so a recalled AI message shows the placeholder rather than
        // its text.
        when {
            msg.recalled -> RecalledMessage()
            // Only the latest AI message gets the hint callback; older partner bubbles get null.
            msg.role == "ai" -> PartnerBubble(
                text = msg.text,
                translation = msg.translation,
                onReplay = ReplayTextSource(conversation, msg),
                onTranslate = TranslateMessageAction(scope, msg, conversation, model, services),
                onWord = onLookup,
                playbackSource = msg.id,
                onHint = if (latestAi) onHint else null,
            )
            else -> {
                // 더 자연스러운 표현이 있으면 그것을, 검사만 끝났으면 빈 결과를 보인다.
                val r = msg.naturalBetter
                    ?.let { nb -> NaturalResult(true, msg.naturalBad, nb) }
                    ?: if (msg.naturalChecked) NaturalResult(false) else null
                // Scoring shows only for spoken, non-typed text that ShouldScore accepts; delete
                // and recall are null unless canChangeMessages is true, and autoNatural holds when
                // the message id is in naturalDue.
                UserBubble(
                    text = msg.text,
                    score = msg.score,
                    shouldScore = !msg.typed && ShouldScore.accepts(msg.text),
                    natural = r,
                    autoNatural = msg.id in conversation.naturalDue,
                    onNatural = { requestNatural(conversation, msg) },
                    onNaturalWord = onLookup,
                    onNaturalPlay = ReplayTextHandler(conversation),
                    onWord = onPhonemes,
                    onDelete = if (conversation.canChangeMessages) RemoveMessageAction(conversation, msg) else null,
                    onRecall = if (conversation.canChangeMessages) RecallMessageAction(conversation, msg) else null,
                )
            }
        }
    }
}
