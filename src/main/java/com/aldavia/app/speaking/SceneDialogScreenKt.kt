package com.aldavia.app.speaking

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.aldavia.app.AppServices
import com.aldavia.designsystem.TpSpace
import com.aldavia.domain.ShouldScore
import com.aldavia.domain.WordScore
import com.aldavia.network.SpeakFailure
import com.aldavia.network.SpeakingTurn
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun sceneLiveLambda1(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

private fun sceneLiveLambda2(
    state: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun sceneLiveLambda4(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

private fun sceneLiveLambda5(
    state: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun sceneLiveLambda7(state: androidx.compose.runtime.MutableIntState): Int {
    return state.intValue
}

private fun sceneLiveLambda10(state: androidx.compose.runtime.MutableState<String>): String {
    return state.value
}

private fun sceneLiveLambda13(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

private fun sceneLiveLambda14(
    state: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun sceneLiveLambda16(state: androidx.compose.runtime.MutableState<String>): String {
    return state.value
}

private fun sceneLiveLambda19(state: androidx.compose.runtime.MutableState<WordScore?>): WordScore? {
    return state.value
}

private fun sceneLiveLambda23(state: androidx.compose.runtime.MutableState<Map<Any, String>>): Map<Any, String> {
    return state.value
}

private fun sceneLiveOpenHint(
    conversation: SceneConversation,
    showHint: androidx.compose.runtime.MutableState<Boolean>,
) {
    conversation.hintOpened()
    sceneLiveLambda14(showHint, true)
}

// Translates the text in the background and stores the result under the given key.
private fun sceneLiveTranslate(
    scope: CoroutineScope,
    model: SpeakingModel,
    conversation: SceneConversation,
    services: AppServices,
    translations: androidx.compose.runtime.MutableState<Map<Any, String>>,
    key: Any,
    text: String,
) {
    scope.launch {
        try {
            // The map is read again only after translate returns, so entries added in the meantime
            // are kept, and a result for an existing key replaces the old one.
            sceneLiveLambda24(
                translations,
                sceneLiveLambda23(translations) + (key to model.api.translate(text, conversation.session))
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops with its scope instead of being
            // reported as a translation failure.
            throw e
        } catch (e: Exception) {
            (e as? SpeakFailure)?.let(model::failure)
            // Every other failure lands here and leaves the map unchanged; a SpeakFailure also
            // goes to model.failure before the toast.
            services.setToast("翻译暂时失败，请重试")
        }
    }
}

// Renders one user turn: a recalled placeholder or the user bubble with its actions.
@Composable
private fun AnimatedVisibilityScope.sceneLiveLambda26_1_4_1(
    turn: SpeakingTurn,
    model: SpeakingModel,
    turnState: State<SpeakingTurnState>,
    conversation: SceneConversation,
    scope: CoroutineScope,
    services: AppServices,
    selectedDetails: androidx.compose.runtime.MutableState<WordScore?>,
) {
    Column {
        // A recalled turn shows only the placeholder, with none of the bubble's actions.
        if (turn in conversation.recalled) RecalledMessage()
        else {
            val value = sceneLiveLambda26_1_4_0(turnState)
            // Scoring is offered only for spoken turns whose text ShouldScore accepts. The flag
            // after busy is set only for a completed turn with no natural version. Recall and
            // remove pass null when the turn can't be changed, and the remembered callbacks are
            // rebuilt only when their keys change.
            UserBubble(
                value.user, value.score, value.scoring, !value.typed && ShouldScore.accepts(value.user),
                value.natural, value.busy, value.completed && value.natural == null,
                remember(model, turnState, conversation) { sceneLiveTurnAction(model, conversation, turnState) },
                remember(scope, services) { { word: String -> sceneLiveLambda26_1_4_1_0_1_0(scope, services, word) } },
                remember(conversation) { { text: String, playId: Any -> conversation.playback.play(text, conversation.dialog.role.voice, 1.0, conversation.session, playId) } },
                remember { { score: WordScore -> sceneLiveLambda20(selectedDetails, score) } },
                if (conversation.canChange(turn)) remember(conversation, turn) { { conversation.recall(turn) } } else null,
                if (conversation.canChange(turn)) remember(conversation, turn) { { conversation.remove(turn) } } else null
            )
        }
        // The spacer follows both branches, so recalled turns keep the same spacing.
        Spacer(Modifier.height(TpSpace.regular))
    }
}
