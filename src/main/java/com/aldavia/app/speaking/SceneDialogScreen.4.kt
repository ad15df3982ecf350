package com.aldavia.app.speaking

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.aldavia.app.AppServices
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpSpace
import com.aldavia.media.Recording
import com.aldavia.network.SpeakHint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Scrollable hint panel: hint cards per register, the retry action and the "I'll say it" button.
@Composable
fun sceneHintContent(
    conversation: SceneConversation,
    index: Int,
    onSpeak: () -> Unit,
    hint: MutableState<SpeakHint?>,
    services: AppServices,
    model: SpeakingModel,
    onTalkEvent: (Boolean) -> Unit,
    failed: MutableState<Boolean>,
    tries: MutableIntState,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = TpMeasure.sheetMax)
            .background(Tp.paper, RoundedCornerShape(TpSpace.section))
            .verticalScroll(rememberScrollState())
            .padding(TpSpace.page),
        verticalArrangement = Arrangement.spacedBy(TpSpace.regular),
    ) {
        SpeakText(
            "可以这样回答",
            24,
        )
        // getOrNull gives an empty title, rather than an exception, when index is past the task
        // list.
        SpeakText(
            "对应任务：${conversation.dialog.tasks.getOrNull(index)?.title.orEmpty()}",
            15,
            color = Tp.soft,
        )
        // Casual is listed first, then formal. Each gets its own mic, told apart by the label in
        // its test tag.
        hint.value?.let { line ->
            listOf(
                "日常" to line.casual,
                "正式" to line.formal,
            ).forEach { (label, words) ->
                SceneCard {
                    SpeakText(label, 14, color = Tp.brand)
                    HintWords(words.en)
                    SpeakText(words.zh, 15, color = Tp.soft)
                    // Keyed on words so each card plays its own sentence, and the callback is
                    // rebuilt when the hint changes. Speed is fixed at 1.0.
                    val onPlay = remember(conversation, words) {
                        { source: Any ->
                            conversation.playback.play(
                                words.en,
                                conversation.dialog.role.voice,
                                1.0,
                                conversation.session,
                                source,
                            )
                        }
                    }
                    SpeakerAction(onPlay = onPlay)
                    // The mic is disabled while the conversation is ended, busy or reviewing.
                    // Percent falls back to 100 when the model has none.
                    TapToTalkButton(
                        recorder = services.recorder,
                        percent = model.percent ?: 100,
                        action = remember(conversation, services) { suspend { conversation.playback.stop() } },
                        onTalkEvent = onTalkEvent,
                        onRecorded = remember(conversation, services, onSpeak) {
                            { recording: Recording ->
                                conversation.send(recording.wav)
                                // Release is launched on services.scope with Dispatchers.IO, so it
                                // is not cancelled when this card leaves composition. It is
                                // started only after send has been called with recording.wav.
                                services.scope.launch(Dispatchers.IO) { recording.release() }
                                onSpeak()
                            }
                        },
                        onToast = remember(services) { { s: String -> services.toast = s } },
                        modifier = Modifier.testTag("hint-mic-${label}"),
                        enabled = !conversation.ended && !conversation.busy && !conversation.reviewing && true,
                        busy = conversation.busy,
                    )
                }
            }
        } ?: run {
            // No hint: offer a retry, or show that one is on its way.
            if (failed.value) {
                // Tapping only increments tries. failed is not reset here.
                ActionText(
                    "暂时没拿到提示，点一下重试",
                    onClick = remember { { tries.intValue++ } },
                )
            } else {
                SpeakText("正在想提示…")
            }
        }
        SpeakText(
            "看完自己说出来；照着念也算完成任务",
            14,
            color = Tp.soft,
        )
        // Shown whether or not a hint exists. It calls the same onSpeak that runs after a
        // recording.
        SceneButton("我来说", onClick = onSpeak)
    }
}
