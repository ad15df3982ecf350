/*
 * Renders one speaking dialog scene in Compose and moves the user between an intro page, a warmup
 * drill, the live conversation, a review page and a correction drill, all chosen by a single
 * string page state. SceneDialogScreen finds the dialog in the model's catalog and builds an
 * assessor, a playback and a SceneConversation for each attempt, keyed by playKey. SceneLive shows
 * the opening line and each turn, and sends recorded or typed replies through that conversation.
 * SceneHint fetches a hint for the first unfinished task. SceneReview turns the finished
 * conversation into stars, task chips and suggested lines, which can be fed back as correction
 * drills. Page changes made outside composables go through small helpers that write the same
 * MutableState the when-block reads.
 */
package com.aldavia.app.speaking

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleStartEffect
import com.aldavia.app.AppServices
import com.aldavia.app.LocalAppServices
import com.aldavia.app.media.rememberMicPermission
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpButton
import com.aldavia.designsystem.TpCard
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpIcons
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpShape
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpType
import com.aldavia.domain.ScenePhrase
import com.aldavia.domain.SceneWarmup
import com.aldavia.domain.ShouldScore
import com.aldavia.domain.StarRule
import com.aldavia.domain.WordScore
import com.aldavia.media.Recording
import com.aldavia.network.ReviewLine
import com.aldavia.network.SpeakFailure
import com.aldavia.network.SpeakHint
import com.aldavia.network.SpeakingTurn
import com.aldavia.network.SpeakingTurnState
import java.util.concurrent.CancellationException
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Screen for a single speaking dialog: it switches between the intro, warmup, live,
// review and correction pages and drives the conversation and its effects.
@Composable
fun SceneDialogScreen(dialogId: String, onBack: () -> Unit, onMissing: ((String?) -> Unit)? = null) {
    val services = LocalAppServices.current
    // Without a speaking model the screen renders nothing at all.
    val model = services.speaking ?: return
    ObserveSpeaking(model)
    // Remembered per dialogId and read from the catalog as it stands at that moment; it only
    // serves as the argument handed to onMissing when the dialog can't be found.
    val sceneId = remember(dialogId) {
        model.catalog?.scenes?.firstOrNull { scene -> scene.dialogs.any { it.id == dialogId } }?.id
    }
    // Looked up again on every recomposition, so the screen appears as soon as the catalog holds
    // the dialog.
    val dialog = model.catalog?.scenes?.flatMap { it.dialogs }?.firstOrNull { it.id == dialogId }
    if (dialog == null) {
        // Keyed on loaded as well, so a missing dialog is reported only after loading finishes:
        // before that the screen stays blank. The report goes to onMissing with the scene id, or
        // to onBack when onMissing is null.
        LaunchedEffect(model.loaded, dialogId) {
            if (model.loaded) (onMissing ?: { onBack() })(sceneId)
        }
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as a MutableState object, not only as a delegate, so the non-composable helpers below
    // (onDismissOrReview, onWarmupDone) can switch pages.
    val pageState = remember { mutableStateOf("intro") }
    var page by pageState
    // Raising playKey ("再聊一次" on the review page) throws away the assessor, playback and
    // conversation and builds fresh ones, so each attempt starts from a clean state.
    var playKey by remember { mutableIntStateOf(0) }
    val assessor = remember(playKey) { accountAssessor(context, services) }
    val playback = remember(playKey) {
        SpeakingPlayback(
            context = context,
            api = model.api,
            scope = scope,
            onQuota = { model.quota(it) },
            onFailure = { model.failure(it) }
        )
    }
    // The assess lambda closes over the assessor from the same playKey, so a new attempt never
    // scores audio with the previous attempt's assessor.
    val conversation = remember(playKey) {
        SceneConversation(
            dialog = dialog,
            model = model,
            scope = scope,
            assess = { audio, groundTruth -> assessor.sentence(audio, groundTruth) },
            event = { name, props -> services.telemetry?.event(name, props) },
            playback = playback
        )
    }
    // Runs on every page change, so services always knows whether the review page is the one
    // showing.
    LaunchedEffect(page) { services.setSceneReviewVisible(page == "review") }
    DisposableEffect(Unit) { SceneReviewDisposable(services) }
    var warmups by remember { mutableStateOf(emptyList<SceneWarmup>()) }
    // Runs once per dialogId: the model opens the dialog and the open is logged.
    LaunchedEffect(dialogId) { model.open(dialogId); services.telemetry?.event("scene_open") }
    // This is how the live page ends: once the conversation reports reviewing, the screen switches
    // to review by itself.
    LaunchedEffect(conversation.reviewing) { if (conversation.reviewing) page = "review" }
    // Keyed on playback, so the effect is set up again for each new attempt's playback;
    // SpeechStopOrDispose supplies what it does on start and stop.
    LifecycleStartEffect(playback) { SpeechStopOrDispose(this, playback, services) }
    // Keyed on conversation, so when playKey changes or the screen leaves, the old conversation
    // and its assessor are handed to ConversationAndAssessorDisposable.
    DisposableEffect(conversation) { ConversationAndAssessorDisposable(conversation, assessor) }

    // Back from any inner page returns to the intro; only a back press on the intro itself leaves
    // the screen.
    BackHandler {
        if (page == "intro") onBack() else page = "intro"
    }

    // Starts the live conversation from the intro page.
    fun start() {
        // Speech is stopped before the conversation starts, so earlier narration can't overlap the
        // partner's opening.
        services.stopSpeech()
        conversation.start()
        page = "live"
    }

    // Any page value not matched here falls to the else branch and shows the intro.
    when (page) {
        "review" -> SceneReview(
            conversation = conversation,
            model = model,
            onDone = onBack,
            onAgain = {
                conversation.close()
                playKey += 1
                page = "intro"
            },
            onPractice = { lines ->
                playback.stop()
                services.stopSpeech()
                warmups = lines.map {
                    // Each review line becomes a one-line drill labelled "再练这一句". Its improved
                    // sentence is used for both phrases, each with an empty second argument.
                    SceneWarmup("再练这一句", ScenePhrase(it.better, ""), ScenePhrase(it.better, ""))
                }
                page = "correction"
            }
        )

        "live" -> SceneLive(conversation, model, onBack)

        "warmup", "correction" -> WarmupScreen(
            lines = if (page == "warmup") dialog.warmup else warmups,
            model = model,
            dialogId = dialog.id,
            correction = page == "correction",
            onClose = { onDismissOrReview(onBack, pageState) },
            onDone = { n -> onWarmupDone(services, pageState, model, conversation, n) }
        )

        else -> Column(
            modifier = Modifier.fillMaxSize().background(Tp.bg)
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState()).padding(TpSpace.page),
            verticalArrangement = Arrangement.spacedBy(TpSpace.page),
            horizontalAlignment = Alignment.Start
        ) {
            SceneTitle(dialog.name, onBack)
            TpCard(color = Tp.brandSoft) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(TpSpace.compact),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    PartnerAvatar(
                        voice = dialog.role.voice,
                        name = dialog.role.name,
                        modifier = Modifier.size(TpSpace.camera)
                    )
                    SpeakText(dialog.role.name, size = 24)
                    SpeakText(dialog.role.title + " · " + dialog.role.traits, size = 13, color = Tp.soft)
                    SpeakText(dialog.situation, size = 16)
                }
            }
            SceneCard {
                SpeakText("对话里要完成的 3 件事", size = 20)
                dialog.tasks.forEach { SpeakText("• ${it.title}", size = 17) }
            }
            SpeakText("实战 · 和 ${dialog.role.name} 对话", size = 20)
            SpeakText("完成 3 件事就结束，卡住了可以随时要提示", size = 15, color = Tp.soft)
            // percent is the remaining quota. Only an exact 0 disables the two start buttons
            // below; any other value, null included, enables them.
            val percent = model.percent
            val firstDone = percent != 0
            // Refers to the local start(), so the intro path stops speech before going live.
            SceneButton("开始对话", enabled = firstDone, onClick = ::start)
            TpButton(
                text = "先热身 · 跟练 ${dialog.warmup.size} 句",
                onClick = { page = "warmup" },
                enabled = firstDone,
                secondary = true
            )
            SpeakText("想先练练嘴，可以先热身，约 2 分钟", size = 15, color = Tp.soft)
        }
    }
}

private fun readState(state: MutableState<String>) = state.value

private fun readCount(state: MutableIntState) = state.intValue

private fun readWarmups(state: MutableState<List<SceneWarmup>>) = state.value

/**
 * Closing a drill from correction returns to review; closing the warmup runs the given action,
 * which is onBack here. For example, page "correction" becomes "review".
 */
private fun onDismissOrReview(action: () -> Unit, state: MutableState<String>) {
    if (readState(state) == "correction") setDialogText(state, "review") else action()
}

/**
 * Warmup's way into the live page. Unlike start(), it checks the quota first: with percent 0 it
 * shows the "quota used up" toast and the page stays put. Otherwise it switches to live, then
 * starts the conversation.
 */
private fun startConversation(
    model: SpeakingModel,
    services: AppServices,
    conversation: SceneConversation,
    state: MutableState<String>,
) {
    if (model.percent != 0) {
        setDialogText(state, "live")
        conversation.start()
    } else {
        services.setToast("今天的口语额度用完了，明天 0 点恢复")
    }
}

private fun onWarmupDone(
    services: AppServices,
    state: MutableState<String>,
    model: SpeakingModel,
    conversation: SceneConversation,
    i: Int,
) {
    // A finished correction drill just returns to review: it is not logged and it does not restart
    // the conversation.
    if (readState(state) == "correction") return setDialogText(state, "review")
    // A finished warmup logs how many lines were done, as "n", before the live conversation
    // starts.
    services.telemetry?.event("warmup_done", buildJsonObject { put("n", i) })
    startConversation(model, services, conversation, state)
}

@Composable private fun LiveTaskChips(conversation: SceneConversation, showCount: Boolean = true) {
    // The total is fixed at 3 whatever the dialog lists, and the done count comes from
    // conversation.tasks.
    if (showCount)
        SpeakText(
            "任务 ${conversation.tasks.count { it }}/3",
            16,
        )
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(TpSpace.small),
    ) {
        conversation.dialog.tasks.forEachIndexed { i, task ->
            // SceneConversation tracks three tasks; a dialog listing more shows the rest as open.
            val done = conversation.tasks.getOrElse(i) { false }
            SpeakText(
                "${if (done) "✓ " else "○ "}${task.short}",
                14,
                if (done) Tp.ok else Tp.soft,
                Modifier.background(
                    if (done) Tp.okSoft else Tp.paper,
                    CircleShape,
                ).padding(TpMeasure.inset),
            )
        }
    }
}

/**
 * Live chat page. It combines the conversation's turns with local UI state for recording, typing,
 * translation, word lookup and the phoneme sheet, and every send goes through conversation.send.
 */
@Composable
private fun SceneLive(conversation: SceneConversation, model: SpeakingModel, onBack: () -> Unit) {
    val services = LocalAppServices.current
    val scope = rememberCoroutineScope()
    val micPermission = rememberMicPermission()
    // tapToSpeak mirrors whether TapToTalkButton is recording. Raising tapEpoch is the cancel
    // signal the button watches.
    var tapToSpeak by remember { mutableStateOf(false) }
    var tapEpoch by remember { mutableIntStateOf(0) }
    // The typed path is opt-in: "打字" swaps the talk bar for a text field.
    var typing by remember { mutableStateOf(false) }
    val draftState = remember { mutableStateOf("") }
    var draft by draftState
    // Only the newest turn is collected here. Its state drives the processing flag and the
    // auto-scroll keys.
    val turn = conversation.turns.lastOrNull()
    val turnState = turn?.state?.collectAsState()?.value
    var lookupWord by remember { mutableStateOf<String?>(null) }
    val selectedScoreState = remember { mutableStateOf<WordScore?>(null) }
    var selectedScore by selectedScoreState
    val listState = rememberScrollState()
    // The newest turn that already has partner text. Only that bubble, or the opening if there is
    // none yet, gets the hint link; its translation is watched for scrolling.
    val lastVoiced = conversation.turns.lastOrNull { it.state.value.ai.isNotBlank() }
    val hintOpenState = remember { mutableStateOf(false) }
    var hintOpen by hintOpenState
    // Translations are keyed by identity of what was translated: the dialog's opening phrase or a
    // SpeakingTurn object.
    val translationsState = remember { mutableStateOf<Map<Any, String>>(emptyMap()) }
    val translations by translationsState
    val translatedHere = translations[lastVoiced ?: conversation.dialog.opening]

    fun openHint() {
        // Playback is stopped first so the partner's voice doesn't run on under the hint dialog.
        conversation.playback.stop()
        sceneLiveOpenHint(conversation, hintOpenState)
    }

    // Fetches the translation of a bubble and stores it under that bubble's key.
    // A failed request stores nothing, so the bubble stays untranslated and tapping it again
    // retries.
    fun translate(key: Any, text: String) {
        sceneLiveTranslate(scope, model, conversation, services, translationsState, key, text)
    }

    // Keep the latest message on screen whenever something new lands, the
    // keyboard moves or the input mode switches.
    val imeBottom = androidx.compose.foundation.layout.WindowInsets.ime.getBottom(androidx.compose.ui.platform.LocalDensity.current)
    // Reruns when a turn is added, when the newest turn's text or error changes, when the keyboard
    // moves, when the input mode switches or when the newest partner translation arrives.
    LaunchedEffect(conversation.turns.size, turnState?.ai, turnState?.user, turnState?.error, imeBottom, typing, translatedHere) {
        // Waits two frames so the new content has been laid out and maxValue includes it before
        // scrolling to the bottom.
        androidx.compose.runtime.withFrameNanos { }
        androidx.compose.runtime.withFrameNanos { }
        listState.scrollTo(listState.maxValue)
    }
    // Sending needs quota left (percent not 0) and a conversation that is open and idle: not
    // ended, busy, reviewing or settling.
    val sendEnabled = model.percent != 0 && !conversation.ended && !conversation.busy && !conversation.reviewing && !conversation.settling
    // No hint may open while a recording is in progress.
    val hintAvailable = sendEnabled && !tapToSpeak
    Column(Modifier.fillMaxSize().background(Tp.bg).statusBarsPadding().navigationBarsPadding().imePadding().padding(horizontal = TpMeasure.cardSmall), verticalArrangement = Arrangement.spacedBy(TpMeasure.inset)) {
        androidx.compose.foundation.layout.Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            ActionText("‹ 返回", onBack)
            SpeakText("${conversation.dialog.role.name} · 实战", 18, modifier = Modifier.weight(1f))
            QuotaRing(model.percent)
        }
        LiveTaskChips(conversation, !typing)
        // The message column absorbs the leftover height and scrolls; the input
        // stays pinned below.
            Column(
                Modifier.weight(1f).verticalScroll(listState).testTag("scene-messages"),
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            ) {
        // Partner bubble for the opening line. Playing it uses speed 1.0 and the conversation's
        // session. The hint link is attached here only before any partner turn has text.
        PartnerBubble(conversation.dialog.opening.en, translations[conversation.dialog.opening], { source -> conversation.playback.play(conversation.dialog.opening.en, conversation.dialog.role.voice, 1.0, conversation.session, source) }, { translate(conversation.dialog.opening, conversation.dialog.opening.en) }, { lookupWord = it }, conversation.dialog.opening, if (hintAvailable && lastVoiced == null) ::openHint else null)
                Spacer(Modifier.height(TpSpace.regular))
                conversation.turns.forEach { turn ->
                    key(turn) {
                        val turnStateHolder = turn.state.collectAsState()
                        val turnState by turnStateHolder
                        // A user bubble shows once the turn has user text and stays until the turn
                        // is deleted. Deletion animates shrink plus fade; a new bubble appears
                        // with no animation.
                        AnimatedVisibility(turnState.user.isNotBlank() && !conversation.deleted.contains(turn), enter = EnterTransition.None, exit = shrinkVertically() + fadeOut()) {
                            sceneLiveUserTurn(turn, model, turnStateHolder, conversation, scope, services, selectedScoreState)
                        }
                        // The error text is itself the retry action; sceneLiveRetryTurn decides
                        // whether the tap does anything.
                        if (turnState.error != null) ActionText(turnState.error!!) { sceneLiveRetryTurn(turn, turnStateHolder) }
                        if (turnState.ai.isNotBlank()) {
                            // The hint link is attached only to lastVoiced, compared by identity,
                            // so older partner bubbles never offer it.
                            PartnerBubble(turnState.ai, translations[turn], { source -> conversation.playback.play(turnState.ai, conversation.dialog.role.voice, 1.0, conversation.session, source) }, { translate(turn, turnState.ai) }, { lookupWord = it }, turn, if (hintAvailable && lastVoiced === turn) ::openHint else null)
                            Spacer(Modifier.height(TpSpace.regular))
                        }
                        // Placeholder while the turn is processing and no transcript has come back
                        // yet.
                        if (turnState.busy && turnState.user.isBlank()) SpeakText("正在听…", 15, Tp.soft)
                    }
                }
                Spacer(Modifier.height(TpSpace.compact))
            }
        // After 12 successful turns with a task still open, the user is offered to end and go to
        // the review. In the 10–11 band a countdown shows instead: at 10 it reads "还能再聊 2 轮".
        if (conversation.successful.size >= 12 && conversation.tasks.any { !it }) {
            SpeakText("这段对话聊到这里啦", 17)
            SceneButton("去看点评") { conversation.finish() }
        } else if (conversation.successful.size in 10..11 && !conversation.ended) SpeakText("还能再聊 ${12 - conversation.successful.size} 轮", 15, Tp.soft)
        // The input area exists only while the conversation is open.
        if (!conversation.ended) {
        if (typing) androidx.compose.foundation.layout.Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TpSpace.small)) {
            // Edits longer than 400 characters are rejected whole, so a paste that would go past
            // the limit leaves the draft unchanged.
            BasicTextField(draft, onValueChange = { if (it.length <= 400) draft = it }, Modifier.weight(1f).background(Tp.card, TpShape.cardSmall).padding(TpSpace.regular), enabled = sendEnabled, textStyle = TextStyle(color = Tp.ink, fontSize = TpFontSize.size18), maxLines = 2)
            // Enabled only with a non-blank draft; sending clears the draft.
            TpButton("发送", { sceneLiveSendDraft(conversation, draftState) }, Modifier, sendEnabled && draft.isNotBlank())
            LabeledSpeakingAction(TpIcons.Keyboard, "收起键盘") { typing = false }
        }
            // Shows "replying" when sending is blocked but quota remains, so a used-up quota
            // doesn't show this message.
            if (!sendEnabled && model.percent != 0) SpeakText("正在回复…", 15, Tp.soft)
            if (!typing) TapRecordingHint()
            if (!typing) androidx.compose.foundation.layout.Row(Modifier.fillMaxWidth().background(Tp.paper, TpShape.pill).padding(TpSpace.small), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TpSpace.small)) {
                // Cancel appears only while recording and works by raising the epoch the button
                // watches.
                if (tapToSpeak) LabeledSpeakingAction(TpIcons.Close, "取消") { tapEpoch++ }
                // A null percent is passed to the button as 100.
                TapToTalkButton(
                    services.recorder,
                    model.percent ?: 100,
                    {
                        // Silence everything else before recording starts.
                        conversation.playback.stop()
                        services.stopSpeech()
                        services.clips?.stop()
                    },
                    micPermission,
                    { recording ->
                        conversation.send(recording.wav)
                        // The recording's file is removed on the IO dispatcher through
                        // services.scope, not the screen's scope, after its wav has been handed to
                        // send.
                        services.scope.launch(Dispatchers.IO) { deleteRecording(recording) }
                    },
                    { services.setToast(it) },
                    Modifier.weight(1f),
                    enabled = sendEnabled,
                    processing = turnState?.busy == true,
                    cancelSignal = tapEpoch,
                    onRecordingChange = { tapToSpeak = it },
                )
                // Switching to typing is ignored while sending is blocked or a recording is in
                // progress.
                ActionText("打字") { if (sendEnabled && !tapToSpeak) typing = true }
            }
        }
    }
    // Hint dialog; closing it only clears the local flag.
    if (hintOpen) SceneHint(conversation, model) { hintOpen = false }
    // Word lookup card.
    lookupWord?.let { word -> services.lookupCache?.let { cache ->
        LaunchedEffect(word) { services.telemetry?.event("lookup_open") }
        LookupCard(word, model.api, cache, { lookupWord = null }) { text, source -> sceneLiveSpeakText(scope, services, text, source) }
    } }
    // Phoneme breakdown of the selected word.
    selectedScore?.let { score -> PhonemeSheet(score, { selectedScore = null }, { sceneLiveSpeakScoredWord(scope, services, score, it) }) { sceneLiveRecordAgain(services, selectedScoreState) } }
}

// Scrollable hint panel: hint cards per register, the retry action and the "I'll say it" button.
@Composable
fun sceneHintContent(
    conversation: SceneConversation,
    index: Int,
    onSpeak: () -> Unit,
    hint: MutableState<SpeakHint?>,
    services: AppServices,
    model: SpeakingModel,
    requestPermission: suspend () -> Boolean,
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
        // index is -1 when all tasks are done; getOrNull then gives null, so the label shows an
        // empty task title.
        SpeakText(
            "对应任务：${conversation.dialog.tasks.getOrNull(index)?.title.orEmpty()}",
            15,
            color = Tp.soft,
        )
        // One card each for the casual and formal forms of the hint, each with its own play and
        // record controls.
        hint.value?.let { line ->
            listOf(
                "日常" to line.casual,
                "正式" to line.formal,
            ).forEach { (label, words) ->
                SceneCard {
                    SpeakText(label, 14, color = Tp.brand)
                    HintWords(words.en)
                    SpeakText(words.zh, 15, color = Tp.soft)
                    // Remembered per conversation and phrase so the speaker action keeps the same
                    // lambda across recompositions.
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
                    SpeakerAction(onClick = onPlay)
                    // Recording straight from a hint card sends the reply through the
                    // conversation, then calls onSpeak, which SceneHint passes as its close
                    // action.
                    TapToTalkButton(
                        recorder = services.recorder,
                        quota = model.percent ?: 100,
                        stopPlayback = remember(conversation, services) { suspend { conversation.playback.stop() } },
                        requestPermission = requestPermission,
                        onSend = remember(conversation, services, onSpeak) {
                            { recording: Recording ->
                                conversation.send(recording.wav)
                                services.scope.launch(Dispatchers.IO) { deleteRecording(recording) }
                                onSpeak()
                            }
                        },
                        onMessage = remember(services) { { s: String -> services.toast = s } },
                        modifier = Modifier.testTag("hint-mic-${label}"),
                        enabled = !conversation.ended && !conversation.busy && !conversation.reviewing && true,
                        processing = conversation.busy,
                    )
                }
            }
        } ?: run {
            // No hint: offer a retry, or show that one is on its way.
            if (failed.value) {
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
        // Closes the hint without sending anything, so the user answers from the live page.
        SceneButton("我来说", onClick = onSpeak)
    }
}

/**
 * Review page. It shows the outcome, stars once scored, the best correction and the other
 * suggestions, and gives the lines to practise to onPractice.
 */
@Composable
private fun SceneReview(
    conversation: SceneConversation,
    model: SpeakingModel,
    onDone: () -> Unit,
    onAgain: () -> Unit,
    onPractice: (List<ReviewLine>) -> Unit,
) {
    val review = conversation.review
    // Suggestions are valid only for indices below this count, since they point into reviewLines.
    val count = conversation.reviewLines?.size ?: 0
    // The best line plus the others, dropping any index out of range and keeping the first line
    // for each index. Example: count 4, best at 2, others at 2 and 5 gives only the best line.
    val underline = (listOfNotNull(review?.best) + review?.others.orEmpty())
        .filter { it.index in 0 until count }
        .distinctBy { it.index }
    // Kept only when its index is in range, so reviewLines[best.index] below can't go out of
    // bounds.
    val best = review?.best?.takeIf { it.index in 0 until count }
    var showAll by remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxSize()
            .background(Tp.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(TpSpace.page),
        verticalArrangement = Arrangement.spacedBy(TpMeasure.cardSmall),
    ) {
        TpCard(color = Tp.okSoft) {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(TpSpace.compact),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                SpeakText(conversation.dialog.role.name, 24)
                val tasks = conversation.tasks
                // An empty task list also counts as all done.
                val done = tasks.isEmpty() || tasks.all { it }
                SpeakText(
                    if (done) "3 件事都完成了" else "完成了 ${tasks.count { it }}/3 件事",
                    28,
                )
                SpeakText(
                    "和 ${conversation.dialog.role.name} 聊了 ${conversation.successful.size} 轮",
                    15,
                    Tp.soft,
                )
                // Stars stay null while scoring runs; the practice, again and done buttons below
                // are disabled until they arrive.
                if (conversation.stars == null) {
                    SpeakText("正在评分…", 18)
                } else {
                    StarRating(
                        conversation.stars!!,
                        StarRule.reason(tasks.count { it }, conversation.scores.map { it.overall }),
                    )
                }
            }
        }
        TaskChips(conversation, full = false)
        if (conversation.saveError) {
            SpeakText("练习记录暂时没存好", 15, Tp.warn)
        }
        if (best != null) {
            SceneCard {
                SpeakText("最值得改的一句", 20)
                SpeakText(conversation.reviewLines.orEmpty()[best.index], 17, Tp.soft)
                BasicText(
                    best.better,
                    style = TpType.serif(TpFontSize.size22).copy(color = Tp.ink),
                )
                best.why?.let { SpeakText(it, 16, Tp.soft) }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(TpSpace.small),
                ) {
                    SpeakerAction(
                        onClick = { source ->
                            conversation.playback.play(
                                best.better,
                                conversation.dialog.role.voice, 1.0, conversation.session, source,
                            )
                        },
                    )
                    ActionText("跟读这句") { onPractice(listOf(best)) }
                }
            }
        }
        when {
            // Order matters here: no reviewable lines beats everything, then a failed fetch offers
            // retry, then loading, and only a loaded review with nothing to underline gets the
            // praise message.
            conversation.reviewLines?.isEmpty() == true ->
                SpeakText("这次没有可点评的句子", 18)
            review == null && conversation.reviewError ->
                ActionText("点评暂时没拿到，点击重试", onClick = conversation::loadReview)
            review == null ->
                SpeakText("正在整理点评…", 15, Tp.soft)
            underline.isEmpty() ->
                SpeakText("这次表达已经很自然了", 18)
        }
        if (review != null && review.others.isNotEmpty()) {
            ActionText("另外 ${review.others.size} 处可以更自然 · 查看 ›") { showAll = !showAll }
            if (showAll) {
                // Filtered with the same bound as underline, but the count in the label above
                // includes out-of-range lines.
                review.others.filter { it.index in 0 until count }.forEach { line ->
                    SceneCard { SpeakText(line.better, 19) }
                }
            }
        }
        // Practises every underlined line at once, best included, through the same correction flow
        // as "跟读这句".
        if (underline.isNotEmpty()) {
            SceneButton(
                "把错的 ${underline.size} 句再练一遍",
                enabled = conversation.stars != null,
            ) { onPractice(underline) }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(TpSpace.compact),
        ) {
            TpButton("再聊一次", onAgain, Modifier.weight(1f), enabled = conversation.stars != null, true)
            TpButton("完成", onDone, Modifier.weight(1f), enabled = conversation.stars != null, true)
        }
    }
}

// Same bands as QuotaRing: ok from 30 %, warn from 10 %, bad below.
private fun ringColor(progress: Float) = when {
    progress >= .3f -> Tp.ok
    progress >= .1f -> Tp.warn
    else -> Tp.bad
}

@Composable
private fun Microphone(progress: Float, onClick: () -> Unit) {
    // wave goes 0 to 1 and back, each way taking 600 ms, and drives both the bars and the line
    // drawing.
    val infinite = rememberInfiniteTransition(label = "mic")
    val wave = infinite.animateFloat(0f, 1f, infiniteRepeatable(tween(600), RepeatMode.Reverse), label = "w").value
    val color = ringColor(progress)
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .heightIn(min = 56.dp)
            .height(72.dp)
            .width(132.dp)
            .clip(CircleShape)
            .background(color)
            .clickable(onClick = onClick)
            .semantics {
                contentDescription = "开始说话"
                role = Role.Button
            },
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
            // Bar i is 12 + wave × (18 + 7i) dp tall; at wave 1 the third bar reaches 12 + 32 = 44
            // dp.
            repeat(3) { index ->
                Box(
                    Modifier.heightIn(min = 3.dp).height((12 + wave * (18 + index * 7)).dp)
                        .width(if (index == 1) 6.dp else 5.dp)
                        .clip(CircleShape)
                        .background(Tp.bg),
                )
            }
            Spacer(Modifier.width(5.dp))
            // Draws 35 short segments, each from the curve at i to the curve at i + 2. Their alpha
            // runs from 0.35 at progress 0 to fully opaque at progress 1.
            Canvas(Modifier.widthIn(min = 44.dp).width(56.dp).heightIn(min = 22.dp).height(28.dp)) {
                val points = 34
                fun y(frequency: Int) = size.height / 2f + sin(wave * 6f + frequency * .45f) * size.height * .28f
                for (i in 0..points) {
                    val x = i * size.width / points
                    drawLine(Tp.bg.copy(.35f + progress * .65f), Offset(x, y(i)), Offset(x, y(i + 2)), 2.2f)
                }
            }
        }
    }
}

@Composable
private fun useTurnTicker(played: Boolean, turnKey: String?): Boolean {
    var frame by remember { mutableStateOf(false) }
    LaunchedEffect(played, turnKey) {
        while (played) {
            withFrameNanos { }
            frame = !frame
        }
    }
    return frame
}

@Composable
private fun TaskChips(conversation: SceneConversation, full: Boolean) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // At most three chips, even if the dialog lists more tasks.
        conversation.dialog.tasks.take(3).forEachIndexed { index, task ->
            val done = conversation.tasks.getOrElse(index) { false }
            Row(
                Modifier.weight(1f)
                    .heightIn(min = 32.dp)
                    .clip(CircleShape)
                    .background(if (done) Tp.okSoft else Tp.paper)
                    .then(if (done) Modifier.border(1.dp, Tp.ok, CircleShape) else Modifier)
                    .padding(horizontal = if (full) 18.dp else 14.dp),
                horizontalArrangement = Arrangement.spacedBy(if (full) 10.dp else 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(16.dp).clip(CircleShape).background(Tp.bg),
                    contentAlignment = Alignment.Center,
                ) {
                    // The check mark is two round-capped strokes: a short one down to 35 % of the
                    // width, then a long one up to the top-right corner.
                    if (done) Canvas(Modifier.size(8.dp, 6.dp)) {
                        val stroke = Stroke(2.1f, cap = StrokeCap.Round)
                        drawLine(Tp.ok, Offset(0f, size.height * .55f), Offset(size.width * .35f, size.height), stroke.width, cap = stroke.cap)
                        drawLine(Tp.ok, Offset(size.width * .35f, size.height), Offset(size.width, 0f), stroke.width, cap = stroke.cap)
                    } else {
                        Box(Modifier.size(6.dp).clip(CircleShape).background(Tp.line))
                    }
                }
                // The compact form labels only the first chip "任务 1". The others read "2" and
                // "3" to fit the row; a done task adds " ✓".
                SpeakText(
                    if (full) task.title else (if (index == 0) "任务 ${index + 1}" else "${index + 1}") + (if (done) " ✓" else ""),
                    if (full) 17 else 13,
                    if (done) Tp.ok else Tp.soft,
                )
            }
        }
    }
}

// Read and write helpers for the Compose state held by the scene screens.

private fun getReviewFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setReviewFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Passes one review line on to the callback as a single-element list.
private fun sendReviewLine(push: (List<ReviewLine>) -> Unit, line: ReviewLine) = push(listOf(line))

/**
 * Internal, unlike the other setters, and the writer every page-switching helper here goes
 * through.
 */
internal fun setDialogText(state: MutableState<String>, text: String) { state.value = text }

private fun setDialogIndex(state: MutableIntState, value: Int) { state.intValue = value }

private fun setWarmups(state: MutableState<List<SceneWarmup>>, value: List<SceneWarmup>) { state.value = value }

private fun readTurnState(state: State<SpeakingTurnState>): SpeakingTurnState = state.value

private fun setLiveIndex(state: MutableIntState, value: Int) { state.intValue = value }

private fun setLiveText(state: MutableState<String>, text: String) { state.value = text }

private fun setLiveInput(state: MutableState<String>, text: String) { state.value = text }

private fun setLiveScore(state: MutableState<WordScore?>, value: WordScore?) { state.value = value }

private fun setLiveMap(state: MutableState<Map<Any, String>>, value: Map<Any, String>) { state.value = value }

private fun setHint(state: MutableState<SpeakHint?>, value: SpeakHint?) { state.value = value }

private fun setHintIndex(state: MutableIntState, value: Int) { state.intValue = value }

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

private fun getLiveInput(state: androidx.compose.runtime.MutableState<String>): String {
    return state.value
}

private fun sceneLiveLambda13(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

private fun setShowHint(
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

private fun getLiveMap(state: androidx.compose.runtime.MutableState<Map<Any, String>>): Map<Any, String> {
    return state.value
}

/**
 * Tells the conversation a hint was opened before the dialog is shown.
 */
private fun sceneLiveOpenHint(
    conversation: SceneConversation,
    showHint: androidx.compose.runtime.MutableState<Boolean>,
) {
    conversation.hintOpened()
    setShowHint(showHint, true)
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
    // Runs on the screen's scope, so leaving the screen cancels a translation still in flight.
    scope.launch {
        try {
            val translated = model.api.translate(text, conversation.session)
            setLiveMap(
                translations,
                getLiveMap(translations) + (key to translated)
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so leaving the screen isn't reported as a failed
            // translation.
            throw e
        } catch (e: Exception) {
            (e as? SpeakFailure)?.let(model::failure)
            services.setToast("翻译暂时失败，请重试")
        }
    }
}

// Renders one user turn: a recalled placeholder or the user bubble with its actions.
@Composable
private fun AnimatedVisibilityScope.sceneLiveUserTurn(
    turn: SpeakingTurn,
    model: SpeakingModel,
    turnState: State<SpeakingTurnState>,
    conversation: SceneConversation,
    scope: CoroutineScope,
    services: AppServices,
    selectedDetails: androidx.compose.runtime.MutableState<WordScore?>,
) {
    Column {
        if (turn in conversation.recalled) RecalledMessage()
        else {
            val value = readTurnState(turnState)
            UserBubble(
                value.user, value.score, value.scoring, !value.typed && ShouldScore.accepts(value.user),
                value.natural, value.busy, value.completed && value.natural == null,
                remember(model, turnState, conversation) { suspend { fetchNaturalResult(model, conversation, turnState) } },
                remember(scope, services) { { word: String -> sceneLiveSpeakWord(scope, services, word) } },
                remember(conversation) { { text: String, playId: Any -> conversation.playback.play(text, conversation.dialog.role.voice, 1.0, conversation.session, playId) } },
                remember { { score: WordScore -> setLiveScore(selectedDetails, score) } },
                if (conversation.canChange(turn)) remember(conversation, turn) { { conversation.recall(turn) } } else null,
                if (conversation.canChange(turn)) remember(conversation, turn) { { conversation.remove(turn) } } else null
            )
        }
        Spacer(Modifier.height(TpSpace.regular))
    }
}

// The lambdas for the live scene and the hint dialog, with their state helpers.

private fun sceneLiveSpeakWord(scope: CoroutineScope, services: AppServices, word: String) {
    scope.launch {
        // A tapped word of the natural version is spoken, as in PronunciationMarks' onReadWord.
        services.speakWord(word)
    }
}

// Retries only a turn whose sending failed.
private fun sceneLiveRetryTurn(turn: SpeakingTurn, state: State<SpeakingTurnState>) {
    // Only a turn whose error is the send-failure text is retried; tapping any other error message
    // does nothing.
    if (readTurnState(state).error == "发送失败，点击重试") {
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
    // Translates the turn's current partner text and stores it under the turn itself, the same key
    // SceneLive uses.
    sceneLiveTranslate(scope, model, conversation, services, translations, turn, readTurnState(state).ai)
}

private fun sceneLiveSendDraft(conversation: SceneConversation, draft: MutableState<String>) {
    // The draft is read before it is cleared, so the text sent is the one the user saw.
    conversation.send(text = getLiveInput(draft))
    setLiveInput(draft, "")
}

private fun sceneLiveSpeakText(scope: CoroutineScope, services: AppServices, text: String, source: Any?) {
    scope.launch {
        speakText(services, text, source)
    }
}

private fun sceneLiveSpeakScoredWord(scope: CoroutineScope, services: AppServices, score: WordScore, source: Any) {
    scope.launch {
        speakScoredWord(services, score, source)
    }
}

private fun sceneLiveRecordAgain(services: AppServices, selected: MutableState<WordScore?>) {
    // Closes the phoneme sheet first, then uses a toast to point the user back to the talk button.
    setLiveScore(selected, null)
    services.setToast("点一下说话，再试一次")
}

/**
 * Hint dialog. It fetches a hint for the first unfinished task and shows it through
 * sceneHintContent, fetching again each time the version counter rises.
 */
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
    // Keyed on the version counter, so each retry tap runs the fetch again; a hint already shown
    // is replaced only if the new fetch succeeds.
    LaunchedEffect(getHintVersion(hintVersion)) {
        // With every task done there is nothing to hint, so the dialog closes itself.
        if (pending < 0) {
            onClose()
            return@LaunchedEffect
        }
        try {
            // The failed flag is cleared first so a retry shows the "thinking" text again instead
            // of the retry link.
            setHintFailed(hintFailed, false)
            setHint(
                hint,
                model.api.hint(conversation.dialog.id, conversation.history(), pending, conversation.session),
            )
        } catch (cause: CancellationException) {
            // Rethrown so closing the dialog mid-request isn't shown as a failed hint.
            throw cause
        } catch (cause: Exception) {
            (cause as? SpeakFailure)?.let { model.failure(it) }
            setHintFailed(hintFailed, true)
        }
    }
    // On leaving, stop the conversation's playback and any speech.
    DisposableEffect(Unit) { SceneHintPlaybackDisposable(conversation, services) }
    SpeakingDialog(onClose, true) {
        sceneHintContent(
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

private fun setHintFailed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getHintVersion(state: MutableIntState): Int = state.intValue
