package com.aldavia.app.speaking

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.aldavia.app.AppServices
import com.aldavia.domain.ShouldScore
import com.aldavia.network.NaturalResult
import com.aldavia.persistence.TalkMessage
import kotlinx.coroutines.CoroutineScope

/** 대화 목록의 메시지 한 개를 그린다. */
class TalkContentItem(
    private val items: List<TalkMessage>,
    private val conversation: TalkConversation,
    private val coroutineScope: CoroutineScope,
    private val model: SpeakingModel,
    private val services: AppServices,
    private val showHint: Boolean,
    private val latestAi: String?,
    private val lookupState: MutableState<String?>,
    private val hintState: MutableState<Boolean>,
    private val selectedState: MutableState<String?>,
) {
    /**
     * Draws the message at index; index must lie within items, or the lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int): Unit {
        val messages = items
        val msg = messages[index]
        // A null fadeInSpec turns off the fade when an item appears; other item animations keep
        // their defaults.
        Box(
            modifier = with(scope) { Modifier.animateItem(fadeInSpec = null) },
            contentAlignment = Alignment.TopStart,
        ) {
            // Recalled is checked first, so a recalled message of any role shows as recalled. Any
            // role other than "ai" gets a user bubble.
            when {
                msg.recalled -> RecalledMessage()
                msg.role == "ai" -> PartnerBubble(
                    text = msg.text,
                    translation = msg.translation,
                    onPause = editMessage(conversation, msg),
                    onPlay = playMessage(coroutineScope, msg, conversation, model, services),
                    onLookup = lookupWord(lookupState),
                    messageId = msg.id,
                    onHint = if (showHint && msg.id == latestAi)
                        showHintAction(services, hintState) else null,
                )
                else -> {
                    // 더 자연스러운 표현이 있으면 그것을, 검사만 끝났으면 빈 결과를 보인다.
                    val r = msg.naturalBetter
                        ?.let { nb -> NaturalResult(true, msg.naturalBad, nb) }
                        ?: if (msg.naturalChecked) NaturalResult(false) else null
                    // Only spoken, not typed, text that ShouldScore accepts is scored. Delete and
                    // recall are null when the conversation forbids changes.
                    UserBubble(
                        text = msg.text,
                        score = msg.score,
                        scored = !msg.typed && ShouldScore.accepts(msg.text),
                        naturalResult = r,
                        naturalDue = msg.id in conversation.naturalDue,
                        onCheckNatural = markNaturalChecked(conversation, msg),
                        onPlayRecording = playRecording(coroutineScope, services),
                        onFixVoice = changeNatural(conversation),
                        onSelectWord = selectWord(selectedState),
                        onDelete = if (conversation.canChangeMessages) deleteMessage(conversation, msg) else null,
                        onRecall = if (conversation.canChangeMessages) recallMessage(conversation, msg) else null,
                    )
                }
            }
        }
    }
}
