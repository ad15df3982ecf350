package com.aldavia.app.speaking

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.aldavia.app.AppServices
import com.aldavia.designsystem.TpShape
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpText
import com.aldavia.domain.WordScore
import com.aldavia.network.SpeakFailure
import com.aldavia.persistence.TalkMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun openHint(
    services: AppServices,
    hintOpen: MutableState<Boolean>,
) {
    // Telemetry may be null. The hint still opens without the event.
    services.telemetry?.event("hint_open", surface = "talk")
    hintOpen.value = true
}

private suspend fun TalkConversation.translateTalkMessage(
    model: SpeakingModel,
    services: AppServices,
    message: TalkMessage,
) {
    // Cancellation is rethrown so a cancelled coroutine still stops, rather than being treated as
    // a translation failure with a toast.
    try {
        translate(message)
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        (failure as? SpeakFailure)?.let(model::failure)
        // Every other failure shows this toast. Only a SpeakFailure is also passed to
        // model.failure.
        services.toast = "翻译暂时失败，请重试"
    }
}

private fun CoroutineScope.lookupWordAction(
    services: AppServices,
    word: String,
) {
    launch { services.lookUpWord(word) }
}

private fun sendDraft(
    conversation: TalkConversation,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    draft: MutableState<String>,
    input: MutableState<Boolean>,
) {
    // The draft is read before being cleared, so the message sent is the user's text and not the
    // empty string.
    conversation.send(draft = draft.value)
    draft.value = ""
    input.value = false
    focusManager.clearFocus()
    // The controller may be null, in which case only focus is cleared.
    keyboardController?.hide()
}

private fun dismissInput(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    input: MutableState<Boolean>,
) {
    input.value = false
    focusManager.clearFocus()
    keyboardController?.hide()
}

private fun CoroutineScope.translateAction(
    services: AppServices,
    text: String,
    source: Any,
) {
    launch {
        services.translate(text, source)
    }
}

private fun CoroutineScope.scoreAction(
    services: AppServices,
    score: WordScore?,
    source: Any,
) {
    launch { services.playScore(score, source) }
}

private fun retryAction(
    services: AppServices,
    score: MutableState<WordScore?>,
) {
    // A null score clears the previous result, so the next attempt starts fresh.
    score.value = null
    services.toast = "点一下说话，再试一次"
}

@Composable
fun TalkLink(
    text: String,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier.heightIn(min = TpSpace.touch).clickable(onClick = onClick).padding(vertical = TpSpace.small),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(text, style = TpText.body)
    }
}

@Composable
fun TalkConfirmation(
    title: String,
    text: String,
    cancel: String,
    accept: String,
    onCancel: () -> Unit,
    onAccept: () -> Unit,
) {
    // Dismissing the dialog counts as cancel, never accept.
    SpeakingDialog(onDismiss = onCancel) {
        TexturePaper(
            shape = TpShape.tinyCorner,
            padding = PaddingValues(horizontal = TpSpace.screen, vertical = TpSpace.inset),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().semantics { isTraversalGroup = true },
                verticalArrangement = Arrangement.spacedBy(TpSpace.item),
            ) {
                Text(title, Modifier.fillMaxWidth(), style = TpText.sectionTitle, textAlign = TextAlign.Center)
                Text(text, Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
                Row(
                    modifier = Modifier.fillMaxWidth().semantics { isTraversalGroup = true },
                    horizontalArrangement = Arrangement.spacedBy(TpSpace.item),
                ) {
                    // Equal weights give both buttons half the row each.
                    QuietButton(cancel, onClick = onCancel, modifier = Modifier.weight(1f))
                    PrimaryButton(accept, onClick = onAccept, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
