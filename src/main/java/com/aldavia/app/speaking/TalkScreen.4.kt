package com.aldavia.app.speaking

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.aldavia.app.AppServices
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpButton
import com.aldavia.designsystem.TpCard
import com.aldavia.designsystem.TpShape
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpText
import com.aldavia.media.Recording
import com.aldavia.network.HintLine
import com.aldavia.network.SpeakHint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
private fun talkHintBody(
    conversation: TalkConversation,
    model: SpeakingModel,
    services: AppServices,
    hintState: MutableState<SpeakHint?>,
    retryState: MutableState<Boolean>,
    attemptState: MutableIntState,
    onRecordingChanged: (Boolean) -> Unit,
    onSpeak: () -> Unit,
) {
    val scroll = rememberScrollState()
    Column(
        Modifier
            .background(Tp.paper, TpShape.card)
            .verticalScroll(scroll)
            .padding(TpSpace.page),
        verticalArrangement = Arrangement.spacedBy(TpSpace.regular),
    ) {
        BasicText("可以这样回答", style = TpText.cardTitle)

        val hint = readHint(hintState)
        // With no hint yet, the retry flag decides between the retry link and the loading text.
        if (hint == null) {
            if (readRetry(retryState)) {
                // Each tap adds one to the current attempt value, so repeated retries keep
                // counting up.
                TalkLink("暂时没拿到提示，点一下重试", remember { { setHintAttempt(attemptState, readAttempt(attemptState) + 1) } })
            } else {
                BasicText("正在想提示…", style = TpText.caption)
            }
        } else {
            val lines = listOf("日常" to hint.casual, "正式" to hint.formal)
            lines.forEach { (title, line) ->
                TpCard {
                    HintCardContent(title, line, conversation, services, model, onRecordingChanged, onSpeak)
                }
            }
        }

        TpButton("我来说", onSpeak)
    }
}

private fun setHintAttempt(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun replayLine(conversation: TalkConversation, line: HintLine, source: Any) {
    conversation.replay(line.en, source)
}

@Composable
private fun ColumnScope.HintCardContent(
    title: String,
    line: HintLine,
    conversation: TalkConversation,
    services: com.aldavia.app.AppServices,
    model: SpeakingModel,
    onRecordingChanged: (Boolean) -> Unit,
    onSpeak: () -> Unit,
) {
    BasicText(title, style = TpText.caption)
    HintWords(line.en)
    BasicText(line.zh, style = TpText.body)
    // Keyed on conversation and line, so a new hint gets its own replay callback.
    val onReplay = remember(conversation, line) { { source: Any -> replayLine(conversation, line, source) } }
    SpeakerAction(onReplay = onReplay)
    val recorder = services.recorder
    // A null percent is passed to the button as 100.
    val pctSafe = model.percent ?: 100
    val onAttempted = remember<suspend () -> Unit>(conversation, services) {
        {
            // Playback is stopped before the mic permission is requested and recording begins.
            conversation.stopPlayback()
            services.ensureMicPermission()
        }
    }
    val onRecorded = remember(conversation, services, onSpeak) {
        { recording: Recording ->
            conversation.send(recording.wav)
            // The recording is sent first and closed afterwards on the IO dispatcher, so the close
            // runs off the main thread after its wav was handed over.
            services.scope.launch(Dispatchers.IO) { recording.close() }
            onSpeak()
        }
    }
    val onToast = remember(services) { { message: String -> services.toast = message } }
    TapToTalkButton(
        recorder,
        pctSafe,
        onAttempted,
        onRecordingChanged,
        onRecorded,
        onToast,
        Modifier.testTag("hint-mic-$title"),
        autoStart = false,
        enabled = conversation.ready && !conversation.busy && (model.percent == null || model.percent != 0),
        disabled = conversation.busy || !conversation.ready,
    )
}
