/*
 * Builds the spoken-conversation screen and its dialogs. TalkScreen takes a TalkPageSession for a
 * key from services.talkSessions, creating it if missing, so the conversation, assessor and
 * playback live outside composition and are reused when the activity is recreated. TalkContent
 * reads the conversation's saved messages, live turn, busy and ready flags and the model's quota
 * percent to draw the header, the message list and either the tap-to-talk bar or type mode. Speech
 * goes to TalkConversation.send as a wav and typed text as a string; each recording file is then
 * deleted on the IO dispatcher. Hint, word-lookup and phoneme overlays are driven by local state,
 * and TalkHint fetches one hint per attempt, showing a recorder under each hint line.
 */
package com.aldavia.app.speaking

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleStartEffect
import com.aldavia.app.LocalAppServices
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult
import com.aldavia.app.AppServices
import com.aldavia.app.media.rememberMicPermission
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpButton
import com.aldavia.designsystem.TpIconButton
import com.aldavia.designsystem.TpIcons
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpShape
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpText
import com.aldavia.designsystem.TpType
import com.aldavia.domain.ShouldScore
import com.aldavia.domain.WordScore
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.aldavia.network.SpeakFailure
import com.aldavia.persistence.TalkMessage
import java.util.concurrent.CancellationException
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.MutableIntState
import com.aldavia.designsystem.TpCard
import com.aldavia.media.Recording
import com.aldavia.network.HintLine
import com.aldavia.network.SpeakHint

/**
 * Draws nothing and returns early if the speaking model, talk store or difficulty store is
 * missing. identity picks a cached session; temporary is passed to the conversation and also
 * decides whether leaving needs confirmation.
 */
@Composable
fun TalkScreen(temporary: Boolean, onBack: () -> Unit, onSettings: () -> Unit, onTemporary: () -> Unit, identity: Long? = null) {
    val services = LocalAppServices.current
    val speaking = services.speaking ?: return
    val store = services.talkStore ?: return
    val difficultyStore = services.difficultyStore ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val activity = LocalActivity.current
    // Without an identity the page gets a random key that survives recomposition.
    val key = identity ?: rememberSaveable { UUID.randomUUID().mostSignificantBits }
    // remember alone would lose the session when the activity is recreated. Looking it up by key
    // in the services map lets a recreated screen reuse the running conversation, so each key
    // builds its assessor, playback and conversation once until the entry is removed.
    val session = remember(key) {
        services.talkSessions.getOrPut(key) {
            val assessor = accountAssessor(context, services)
            // Playback gets its own scope built from the app scope's context plus Main.immediate.
            // It therefore shares that scope's Job, if it has one, and runs its work on the main
            // thread without waiting for a dispatch when already there.
            val playback = SpeakingPlayback(context, speaking.api, CoroutineScope(services.scope.coroutineContext + Dispatchers.Main.immediate), speaking::quota, speaking::failure)
            TalkPageSession(
                TalkConversation(
                    temporary,
                    speaking,
                    store,
                    difficultyStore,
                    services.scope,
                    assessor::sentence,
                    playback,
                    { name, props -> services.telemetry?.event(name, props, "talk") }),
                assessor)
        }
    }
    val conversation = session.conversation
    ObserveSpeaking(speaking)
    DisposableEffect(session) {
        // Cached sessions outlive recomposition and rotation; drop them only when the activity really finishes.
        onDispose {
            // Example: on a rotation isChangingConfigurations is true, so the entry stays cached.
            // When the user finishes the activity the entry is removed and closed. With no
            // activity the condition is false, so nothing is removed.
            if (activity?.isFinishing == true && !activity.isChangingConfigurations) services.talkSessions.remove(key)?.close()
        }
    }
    LifecycleStartEffect(session) {
        // This runs on every start, including a return from the background. A rotation stops and
        // restarts the activity; the stop then keeps the conversation running across the
        // configuration change.
        startTalkEffect(scope, conversation, activity, services)
    }
    var confirm: Boolean by remember { mutableStateOf(false) }
    // Temporary conversations ask before leaving, since they are not saved.
    fun leave() {
        if (temporary) confirm = true
        else {
            conversation.interrupt()
            onBack()
        }
    }
    BackHandler { leave() }
    // Remembered on their inputs so TalkContent gets the same lambda objects across
    // recompositions. Both stop the current exchange before navigating.
    val settings = remember(conversation, onSettings) { { conversation.interrupt(); onSettings() } }
    val toTemporary = remember(conversation, onTemporary) { { conversation.interrupt(); onTemporary() } }
    TalkContent(conversation, speaking, ::leave, settings, toTemporary)
    if (confirm)
        // Accepting closes the conversation before navigating back; cancelling only clears the
        // flag, which hides the dialog.
        TalkConfirmation(
            "临时对话不会保存，确定离开？",
            "退出后本次消息清空。",
            "继续聊",
            "离开",
            remember { { confirm = false } },
            remember(conversation, onBack) { { conversation.close(); onBack() } })
}

/**
 * Starts the conversation in the composition's coroutine scope, which is cancelled when TalkScreen
 * leaves composition. The returned result decides what happens on stop or dispose.
 */
private fun LifecycleStartStopEffectScope.startTalkEffect(
    scope: CoroutineScope,
    conversation: TalkConversation,
    activity: Activity?,
    services: AppServices,
): LifecycleStopOrDisposeEffectResult {
    scope.launch { startTalkConversation(conversation) }
    return TalkScreenStopOrDispose(this, activity, conversation, services)
}

/**
 * Plain read and write of the leave-confirmation flag, for callers that hold the MutableState
 * rather than a delegated var.
 */
private fun isLeaveConfirmed(state: MutableState<Boolean>): Boolean = state.value

private fun setLeaveConfirmed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Asks for confirmation first when requested; otherwise closes the conversation and leaves.
private fun leaveTalk(
    confirm: Boolean,
    conversation: TalkConversation,
    onBack: () -> Unit,
    leaveConfirm: MutableState<Boolean>,
) {
    if (confirm) {
        setLeaveConfirmed(leaveConfirm, true)
        return
    }
    // Close runs before onBack, so the conversation is shut down before navigation happens.
    conversation.close()
    onBack()
}

/**
 * Holds all of the screen's UI state locally: type mode, the draft, whether a take is recording,
 * and the three overlays (hint, word lookup, phonemes). Conversation data is read from c and from
 * the model.
 */
@Composable
fun TalkContent(
    c: TalkConversation,
    model: SpeakingModel,
    onBack: () -> Unit,
    onSettings: () -> Unit,
    onTemporary: () -> Unit,
) {
    val services = LocalAppServices.current
    val scope = rememberCoroutineScope()
    val micPermission = rememberMicPermission()
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    var typing by remember { mutableStateOf(false) }
    var listening by remember { mutableStateOf(false) }
    // Bumped to ask the recorder to cancel the current take.
    var cancelTick by remember { mutableIntStateOf(0) }
    var text by remember { mutableStateOf("") }
    // Kept as a MutableState object as well as a delegated var, so OpenHintAction can open the
    // hint from inside a message row.
    val hintState = remember { mutableStateOf(false) }
    var hint by hintState
    var lookup by remember { mutableStateOf<String?>(null) }
    var phonemes by remember { mutableStateOf<WordScore?>(null) }
    // The live turn's state, collected from its flow. It is null when the conversation has no
    // current turn.
    val turn = c.current?.state?.collectAsState()?.value
    val listState = rememberLazyListState()
    // Example: with percent null, null != 0 holds, so input is allowed whenever the conversation
    // is ready and not busy. Only an explicit 0 blocks it.
    val quotaLeft = c.ready && !c.busy && model.percent != 0

    // Overlays opened on this screen are dropped when it stops.
    LifecycleStartEffect(c) {
        onStopOrDispose {
            hint = false
            lookup = null
            phonemes = null
        }
    }

    // Example: at font scale 1.5 or more, the avatar, the subtitle and the header quota ring are
    // hidden, and the ring moves into the row below the header.
    val compactHeader = LocalDensity.current.fontScale >= 1.5f
    val bg = Tp.bg
    val data = services.talkStore?.state?.collectAsState()?.value

    // Re-runs whenever a new message arrives, the live turn's text, error or score changes, or
    // type mode toggles.
    LaunchedEffect(c.messages.lastOrNull()?.id, turn?.user, turn?.ai, turn?.error, turn?.score, typing) {
        // Wait one frame so new rows are laid out before scrolling to the bottom.
        withFrameNanos { }
        // Index size + 1 is the "talk-bottom" spacer. Messages fill indices 0 to size−1 and the
        // live-turn item sits at size. Example: with 3 messages the scroll goes to index 4.
        listState.scrollToItem(c.messages.size + 1)
    }

    // Only the most recent AI message gets latestAi = true.
    val lastAiId = c.messages.lastOrNull { it.role == "ai" }?.id
    // Replay is also disabled while a take is being recorded.
    val canReplay = quotaLeft && !listening

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            // Lift the input bar with the keyboard instead of hiding it behind it.
            .imePadding()
            .padding(horizontal = TpSpace.page),
        verticalArrangement = Arrangement.spacedBy(TpSpace.small),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TpSpace.small)) {
            TpIconButton(
                if (c.temporary) TpIcons.Close else TpIcons.Back,
                "返回",
                onBack,
                background = bg,
            )
            if (!c.temporary && !compactHeader) {
                PartnerAvatar(data?.settings?.voice, "Sam")
            }
            Column(Modifier.weight(1f)) {
                BasicText(
                    if (c.temporary) "临时对话 · 不保存" else "Sam",
                    style = TpText.cardTitle,
                )
                if (!c.temporary && !compactHeader) {
                    BasicText(
                        "你的 AI 朋友",
                        style = TpText.caption,
                    )
                }
            }
            if (!compactHeader) {
                QuotaRing(model.percent)
            }
            if (!c.temporary) {
                TpIconButton(TpIcons.Settings, "对练设置", onSettings, background = bg)
            }
        }
        // The note row is hidden in type mode, leaving room for the text field.
        if (!typing) {
            if (compactHeader) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TpSpace.small)) {
                    QuotaRing(model.percent)
                    Column(Modifier.weight(1f)) {
                        BasicText(
                            if (c.temporary) "退出就清空，不影响长期对话。" else "记录只在这台手机上",
                            style = TpText.caption,
                        )
                        if (!c.temporary) {
                            TpButton(
                                "＋ 临时对话",
                                onTemporary,
                                Modifier,
                                secondary = true,
                            )
                        }
                    }
                }
            } else if (c.temporary) {
                BasicText(
                    "退出就清空，不影响长期对话的记忆。",
                    style = TpText.caption,
                )
            } else {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BasicText(
                        "记录只在这台手机上",
                        style = TpText.caption,
                    )
                    TpButton(
                        "＋ 临时对话",
                        onTemporary,
                        Modifier,
                        secondary = true,
                    )
                }
            }
        }

        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .testTag("talk-messages"),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(TpSpace.regular),
        ) {
            // Rows are keyed by message id, so their state stays with the right message when new
            // rows are appended.
            items(c.messages, key = { it.id }) { message ->
                MessageBubble(
                    message = message,
                    conversation = c,
                    scope = scope,
                    model = model,
                    services = services,
                    canReplay = canReplay,
                    latestAi = message.id == lastAiId,
                    onLookup = { lookup = it },
                    onHint = OpenHintAction(services, hintState),
                    onPhonemes = { phonemes = it },
                )
            }
            // The live turn follows the saved messages.
            item {
                if (turn != null) {
                    if (turn.user.isNotBlank()) {
                        // Scoring is offered only for spoken turns whose text ShouldScore accepts.
                        // The natural-phrasing option is tied to the turn having no error.
                        UserBubble(
                            turn.user,
                            turn.score,
                            turn.scoring,
                            !turn.typed && ShouldScore.accepts(turn.user),
                            turn.natural,
                            turn.error == null,
                            onNatural = { requestNaturalTurn(model, turn, c) },
                            onNaturalWord = { word -> scope.launch { services.speak(word) } },
                            onNaturalPlay = { text, source -> c.replay(text, source) },
                            onWord = { phonemes = it },
                        )
                    }
                    // During the opening greeting the AI text is hidden and only the placeholder
                    // below is shown.
                    if (turn.ai.isNotBlank() && !c.opening) {
                        BasicText(
                            turn.ai,
                            Modifier
                                .background(Tp.card, TpShape.aiBubble)
                                .padding(TpSpace.regular),
                            TpType.serif(TpText.body.fontSize).copy(color = Tp.ink),
                        )
                    }
                    // The placeholder shows until the first AI text arrives, or for the whole
                    // opening greeting.
                    if (turn.busy && (turn.ai.isEmpty() || c.opening)) {
                        BasicText(
                            if (c.opening) "Sam 正在打招呼…" else "正在回复…",
                            style = TpText.caption,
                        )
                    }
                    // When the quota is exhausted, turn and conversation errors are hidden and the
                    // quota notice under the list takes their place.
                    if (model.percent != 0) {
                        turn.error?.let { TalkLink(it, c::retry) }
                    }
                }
                // Also shown when there is no live turn at all, because null busy is not true.
                if (c.messages.isEmpty() && turn?.busy != true) {
                    BasicText("和 Sam 聊聊今天吧", style = TpText.caption)
                }
                if (model.percent != 0) {
                    c.error?.let { BasicText(it, style = TpText.caption.copy(color = Tp.warn)) }
                }
            }
            item(key = "talk-bottom") { Spacer(Modifier.height(TpSpace.small)) }
        }

        if (model.percent == 0) {
            BasicText(
                "今天的口语额度用完了，明天 0 点恢复",
                style = TpText.caption,
            )
        }

        // Type mode swaps the recorder for a small text field plus a send button.
        if (typing) {
            BasicTextField(
                value = text,
                onValueChange = { if (it.length <= 400) text = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Tp.card, TpShape.cardSmall)
                    .padding(TpSpace.regular)
                    .testTag("talk-input"),
                enabled = quotaLeft,
                textStyle = TpText.body,
                maxLines = 2,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TpSpace.small)) {
                TpButton(
                    "发送",
                    {
                        // The draft is sent before it is cleared; focus and keyboard are then
                        // released and the recorder bar returns.
                        c.send(text = text)
                        text = ""
                        focusManager.clearFocus()
                        keyboard?.hide()
                        typing = false
                    },
                    modifier = Modifier.weight(1f),
                    enabled = quotaLeft && text.isNotBlank(),
                )
                TpIconButton(
                    TpIcons.Keyboard,
                    "收起键盘",
                    {
                        focusManager.clearFocus()
                        keyboard?.hide()
                        typing = false
                    })
            }
        }

        if (!typing) {
            TapRecordingHint()
        }

        if (!typing) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Tp.paper, TpShape.pill)
                    .padding(TpSpace.small),
                horizontalArrangement = Arrangement.spacedBy(TpSpace.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (listening) {
                    // The cancel button appears only while TapToTalkButton reports a recording
                    // through onRecordingChange.
                    LabeledSpeakingAction(TpIcons.Close, "取消", { cancelTick++ })
                }
                // A null percent is passed as 100. The recording file is deleted in the app scope,
                // not the screen scope, so the deletion still runs if the screen leaves
                // composition right after sending.
                TapToTalkButton(
                    recorder = services.recorder,
                    quota = model.percent ?: 100,
                    stopPlayback = { stopTalkPlayback(c, services) },
                    requestPermission = micPermission,
                    onSend = { recording ->
                        c.send(recording.wav)
                        services.scope.launch(Dispatchers.IO) { deleteRecording(recording) }
                    },
                    onMessage = { services.toast = it },
                    modifier = Modifier.weight(1f),
                    enabled = quotaLeft,
                    processing = c.busy || !c.ready,
                    cancelSignal = cancelTick,
                    onRecordingChange = { listening = it },
                )
                // Toggles type mode unless a take is being recorded.
                LabeledSpeakingAction(
                    TpIcons.Keyboard,
                    if (typing) "收起键盘" else "打字",
                    {
                        // Also ignored when no quota is left or the conversation is not ready,
                        // matching quotaLeft.
                        if (quotaLeft && !listening) typing = !typing
                    },
                )
            }
        }
    }

    // Overlays are drawn after the main column, so they appear on top of it.
    if (hint) {
        TalkHint(c, model) { hint = false }
    }

    // The lookup card appears only if a lookup cache exists. The telemetry event fires once per
    // distinct word, since the effect is keyed on the word.
    lookup?.let { word ->
        services.lookupCache?.let { cache ->
            LaunchedEffect(word) { services.telemetry?.event("lookup_open", screen = "talk") }
            LookupCard(
                word,
                model.api,
                cache,
                { lookup = null },
                { phrase, source -> scope.launch { services.speak(phrase, source) } },
            )
        }
    }

    // The last callback stops any speech before closing the sheet; the first closes it without
    // stopping speech.
    phonemes?.let { score ->
        PhonemeSheet(
            score,
            { phonemes = null },
            { source -> scope.launch { services.speak(score.word, source) } },
            {
                services.stopSpeech()
                phonemes = null
            },
        )
    }
}

/**
 * Records the event if telemetry exists, then opens the hint; the hint opens even without
 * telemetry.
 */
internal fun openHint(
    services: AppServices,
    hintOpen: MutableState<Boolean>,
) {
    services.telemetry?.event("hint_open", screen = "talk")
    hintOpen.value = true
}

/**
 * CancellationException is rethrown so coroutine cancellation still propagates. Any other
 * Exception is swallowed: a SpeakFailure is reported to the model, and every such failure shows a
 * toast. Throwables that are not Exceptions propagate.
 */
internal suspend fun TalkConversation.translateTalkMessage(
    model: SpeakingModel,
    services: AppServices,
    message: TalkMessage,
) {
    try {
        translate(message)
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        (failure as? SpeakFailure)?.let(model::failure)
        services.toast = "翻译暂时失败，请重试"
    }
}

/**
 * Same sequence as the inline send button, working on MutableState holders. The draft is read by
 * send before being cleared.
 */
private fun sendDraft(
    conversation: TalkConversation,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    draft: MutableState<String>,
    input: MutableState<Boolean>,
) {
    conversation.send(text = draft.value)
    draft.value = ""
    input.value = false
    focusManager.clearFocus()
    keyboardController?.hide()
}

/**
 * Leaves type mode and releases focus and keyboard without sending; the draft is kept.
 */
private fun dismissInput(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    input: MutableState<Boolean>,
) {
    input.value = false
    focusManager.clearFocus()
    keyboardController?.hide()
}

/**
 * Closes the phoneme sheet by clearing the score and prompts the user to record again.
 */
private fun retryAction(
    services: AppServices,
    score: MutableState<WordScore?>,
) {
    score.value = null
    services.toast = "点一下说话，再试一次"
}

/**
 * Keeps at least touch-target height, so a short line of text stays easy to tap.
 */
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

/**
 * Dismissing the dialog counts as cancel. Each traversal group makes screen readers go through
 * title, text and then both buttons in order.
 */
@Composable
fun TalkConfirmation(
    title: String,
    text: String,
    cancel: String,
    accept: String,
    onCancel: () -> Unit,
    onAccept: () -> Unit,
) {
    SpeakingDialog(onDismiss = onCancel) {
        Box(
            Modifier.background(Tp.paper, TpShape.cardSmall)
                .padding(PaddingValues(horizontal = TpSpace.page, vertical = TpMeasure.inset)),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().semantics { isTraversalGroup = true },
                verticalArrangement = Arrangement.spacedBy(TpSpace.regular),
            ) {
                Text(title, Modifier.fillMaxWidth(), style = TpText.cardTitle, textAlign = TextAlign.Center)
                Text(text, Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
                Row(
                    modifier = Modifier.fillMaxWidth().semantics { isTraversalGroup = true },
                    horizontalArrangement = Arrangement.spacedBy(TpSpace.regular),
                ) {
                    TpButton(cancel, onCancel, Modifier.weight(1f), secondary = true)
                    TpButton(accept, onAccept, Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Three states: while the hint is null and has not failed, a loading caption shows. After a
 * failure a retry link raises the attempt count, which re-runs the fetch in TalkHint. Once a hint
 * arrives, a casual card and a formal card are shown.
 */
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
        if (hint == null) {
            if (readRetry(retryState)) {
                // Remembered with no keys; this is enough because attemptState is itself a
                // remembered holder that never changes identity.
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

        // This button calls onSpeak, which TalkHint wires to closing the dialog.
        TpButton("我来说", onSpeak)
    }
}

private fun readHint(state: MutableState<SpeakHint?>): SpeakHint? = state.value

private fun readRetry(state: MutableState<Boolean>): Boolean = state.value

private fun readAttempt(state: MutableIntState): Int = state.intValue

private fun setHintAttempt(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Replays the English side of the line, passing the source through to the conversation.
 */
private fun replayLine(conversation: TalkConversation, line: HintLine, source: Any) {
    conversation.replay(line.en, source)
}

/**
 * Each card has its own recorder, tagged with the card title so tests can tell them apart.
 * Recording does not start on its own (autoStart = false).
 */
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
    val onReplay = remember(conversation, line) { { source: Any -> replayLine(conversation, line, source) } }
    SpeakerAction(onClick = onReplay)
    val recorder = services.recorder
    val pctSafe = model.percent ?: 100
    // Handed to the recorder as its stop-playback step, so any reading is stopped before a take
    // starts.
    val onAttempted = remember<suspend () -> Unit>(conversation, services) {
        {
            conversation.playback.stop()
        }
    }
    val requestMic = rememberMicPermission()
    // After a take, the wav is sent to the conversation, the file is deleted on IO in the app
    // scope, and onSpeak closes the hint.
    val onRecorded = remember(conversation, services, onSpeak) {
        { recording: Recording ->
            conversation.send(recording.wav)
            services.scope.launch(Dispatchers.IO) { deleteRecording(recording) }
            onSpeak()
        }
    }
    val onToast = remember(services) { { message: String -> services.toast = message } }
    TapToTalkButton(
        recorder,
        pctSafe,
        onAttempted,
        requestMic,
        onRecorded,
        onToast,
        Modifier.testTag("hint-mic-$title"),
        autoStart = false,
        enabled = conversation.ready && !conversation.busy && (model.percent == null || model.percent != 0),
        processing = conversation.busy || !conversation.ready,
        onRecordingChange = onRecordingChanged,
    )
}

/** 提示卡片：取一次提示（失败可重试），关闭时停掉提示里的朗读。 */
@Composable
fun TalkHint(c: TalkConversation, model: SpeakingModel, onClose: () -> Unit) {
    val services = LocalAppServices.current
    val hint = remember { mutableStateOf<SpeakHint?>(null) }
    val failed = remember { mutableStateOf(false) }
    val attempt = remember { mutableIntStateOf(0) }
    // Keyed on the attempt, so the retry link fetches the hint again.
    LaunchedEffect(readAttempt(attempt)) {
        try {
            // failed is cleared before each fetch, so a retry switches the link back to the
            // loading text. The previous hint value is not reset.
            failed.value = false
            hint.value = c.hint()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            (cause as? SpeakFailure)?.let(model::failure)
            failed.value = true
        }
    }
    DisposableEffect(c) { TalkHintDisposable(c, services) }
    SpeakingDialog(onClose, true) {
        // The recording callback is empty, and onSpeak is onClose, so both the speak button and a
        // finished take close the dialog.
        talkHintBody(c, model, services, hint, failed, attempt, {}, onClose)
    }
}
