package com.aldavia.app.speaking

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.aldavia.app.AppServices
import com.aldavia.app.LocalAppServices
import com.aldavia.app.media.rememberMicPermission
import com.aldavia.domain.WordScore
import com.aldavia.network.SpeakFailure
import com.aldavia.network.SpeakHint
import com.aldavia.network.SpeakingTurn
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file shows part of the SceneDialogScreenKt class: the lambdas for the live scene
// and the hint dialog, with their state helpers. The other parts of the class declare the
// members listed below that this part uses:
//   private fun sceneLiveLambda10(state: MutableState<String>): String
//   private fun sceneLiveTranslate(scope: CoroutineScope, model: SpeakingModel, conversation: SceneConversation, services: AppServices, state: MutableState<Map<Any, String>>, o: Any, s: String)
//   @Composable fun sceneHintLambda12(conversation: SceneConversation, i: Int, function: () -> Unit, state: MutableState<SpeakHint?>, services: AppServices, model: SpeakingModel, function1: (Boolean) -> Unit, state1: MutableState<Boolean>, state2: MutableIntState)
//   fun sceneLiveLambda26_1_4_0(state: State<SpeakingTurnState>): SpeakingTurnState
//   private fun sceneLiveLambda11(state: MutableState<String>, s: String)
//   private fun sceneLiveLambda20(state: MutableState<WordScore?>, score: WordScore?)
//   private fun sceneHintLambda2(state: MutableState<SpeakHint?>, hint: SpeakHint?)

private fun sceneLiveLambda26_1_4_1_0_1_0(scope: CoroutineScope, services: AppServices, word: String) {
    // Runs in the caller's scope, so the lookup is cancelled along with that scope.
    scope.launch {
        services.lookupWord(word)
    }
}

// Retries only a turn whose sending failed.
private fun sceneLiveLambda26_1_4_2_0(turn: SpeakingTurn, state: State<SpeakingTurnState>) {
    // This is an exact text match, so any other error, or none, makes the tap do nothing.
    if (sceneLiveLambda26_1_4_0(state).error == "发送失败，点击重试") {
        turn.retry()
    }
}

private fun sceneLiveLambda26_1_4_4_0(
    turn: SpeakingTurn,
    state: State<SpeakingTurnState>,
    scope: CoroutineScope,
    model: SpeakingModel,
    conversation: SceneConversation,
    services: AppServices,
    translations: MutableState<Map<Any, String>>,
) {
    sceneLiveTranslate(scope, model, conversation, services, translations, turn, sceneLiveLambda26_1_4_0(state).ai)
}

private fun sceneLiveLambda26_4_1_0(conversation: SceneConversation, view: MutableState<String>) {
    // Read the input before clearing it; clearing first would send an empty message.
    conversation.send(text = sceneLiveLambda10(view))
    sceneLiveLambda11(view, "")
}

private fun sceneLiveLambda28_0_2_0(scope: CoroutineScope, services: AppServices, text: String, source: Any) {
    scope.launch {
        services.scoreText(text, source)
    }
}

private fun sceneLiveLambda29_1_0(scope: CoroutineScope, services: AppServices, score: WordScore, source: Any) {
    scope.launch {
        services.scoreWord(score, source)
    }
}

private fun sceneLiveLambda29_2_0(services: AppServices, selected: MutableState<WordScore?>) {
    // Drop the selected word score before the toast asks the user to try again.
    sceneLiveLambda20(selected, null)
    services.setToast("点一下说话，再试一次")
}

@Composable
fun SceneHint(
    conversation: SceneConversation,
    model: SpeakingModel,
    onClose: () -> Unit,
) {
    val services = LocalAppServices.current
    val hint = remember { mutableStateOf<SpeakHint?>(null) }
    val hintFailed = remember { mutableStateOf(false) }
    val hintVersion = remember { mutableIntStateOf(0) }
    // Index of the first unfinished task, or -1 when all are done.
    val pending = conversation.tasks.indexOfFirst { !it }
    val requestPermission = rememberMicPermission()
    // Keyed on hintVersion, so changing that value cancels any running request and fetches the
    // hint again.
    LaunchedEffect(sceneHintLambda7(hintVersion)) {
        // With every task done there is nothing to hint at, so the dialog closes without calling
        // the API.
        if (pending < 0) {
            onClose()
            return@LaunchedEffect
        }
        try {
            // Clear the earlier failure first so a new attempt does not keep showing the old
            // error.
            sceneHintLambda5(hintFailed, false)
            sceneHintLambda2(
                hint,
                model.api.hint(conversation.dialog.id, conversation.history(), pending, conversation.session),
            )
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            (cause as? SpeakFailure)?.let { model.failure(it) }
            sceneHintLambda5(hintFailed, true)
        }
    }
    // On leaving, detach every voice callback before stopping playback, so nothing raised during
    // the stop reaches the closed dialog, then clear the speaking state.
    DisposableEffect(Unit) {
        onDispose {
            conversation.voice.speaker = null
            conversation.voice.onChunk = null
            conversation.voice.onStart = null
            conversation.voice.onEnd = null
            conversation.voice.onError = null
            conversation.voice.stopPlayback()
            services.ai.setSpeaking(false)
        }
    }
    SpeakingDialog(onClose, true) {
        sceneHintLambda12(
            conversation,
            pending,
            onClose,
            hint,
            services,
            model,
            requestPermission,
            hintFailed,
            hintVersion,
        )
    }
}

private fun sceneHintLambda1(state: MutableState<SpeakHint?>): SpeakHint? = state.value

private fun sceneHintLambda4(state: MutableState<Boolean>): Boolean = state.value

private fun sceneHintLambda5(state: MutableState<Boolean>, p1: Boolean) {
    state.value = p1
}

private fun sceneHintLambda7(state: MutableIntState): Int = state.intValue
