package com.aldavia.app.speaking

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.aldavia.app.LocalAppServices
import com.aldavia.app.media.rememberMicPermission
import com.aldavia.designsystem.DesignTokens
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpButton
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpIcons
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpShape
import com.aldavia.designsystem.TpSpace
import com.aldavia.domain.WordScore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun SceneList(page: ScenePage, onOpen: (SceneDialog) -> Unit, onLive: () -> Unit, onReview: () -> Unit, onHistory: () -> Unit, onResume: (SceneResume) -> Unit) {
    Column(Modifier.fillMaxSize().statusBarsPadding().padding(TpMeasure.cardSmall), verticalArrangement = Arrangement.spacedBy(DesignTokens.gap_16dp)) {
        SpeakText("交流", 26, 0L, null)
        val resume = page.resume
        if (resume != null) ResumeCard(resume) { onResume(resume) }
        page.scenes.forEach { scene ->
            SceneCard(scene) { onOpen(scene) }
        }
        androidx.compose.foundation.layout.Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(DesignTokens.gap_8dp)) { androidx.compose.foundation.layout.Box(Modifier.weight(1f)) { SceneButton("自由对话", true, false, onLive) }; androidx.compose.foundation.layout.Box(Modifier.weight(1f)) { SceneButton("刚才的录音", false, false, onReview) } }
        SceneButton("历史点评", false, false, onHistory)
    }
}

@Composable
fun SceneDetail(scene: SceneDialog, page: ScenePage, onBack: () -> Unit, onPractice: () -> Unit, onReviewLine: (String) -> Unit) {
    var lookupWord by remember { mutableStateOf<String?>(null) }
    var selectedScore by remember { mutableStateOf<WordScore?>(null) }
    Column(Modifier.fillMaxSize().statusBarsPadding().padding(TpMeasure.cardSmall), verticalArrangement = Arrangement.spacedBy(TpSpace.regular)) {
        ActionText("‹ 返回", onBack)
        SpeakText("你：${scene.role.name}（${scene.role.ageLabel}）", TpFontSize.size22, 0L, null)
        SceneProgress(scene, scene.progress(page.counts, page.bestDate))
        val selectedLookup = lookupWord
        val selectedScore = selectedScore
        androidx.compose.foundation.lazy.LazyColumn(Modifier.weight(1f)) {
            items(scene.lines) { line ->
                PartnerBubble(line.en, line.zh, { services.player.play(line.en, scene.role.voice) }, { lookupWord = it }, { selectedScore = it }) { onReviewLine(line.en) }
            }
        }
        if (selectedLookup != null) LookupCard(selectedLookup, services.api, services.lookupCache ?: return@Column, { lookupWord = null }) { blob, captureId -> scope.launch { runCatching { services.api.lookupDetail(blob, captureId, null, null, null).copy(userQuery = selectedLookup, isSingleWord = selectedLookup.any { c -> c.isLetter() }).also { runCatching { it.cacheKey()?.let { key -> services.lookupCache.put(key, json.encodeToString(LiveLookup.serializer(), it)) } } } }.getOrElse { LiveLookup(wordExplanation = LiveExplanationSection(error = "释义未能获取，请重试一次。")) } } }
        if (selectedScore != null) PhonemeSheet(selectedScore = selectedScore, onDismiss = { selectedScore = null }, onPlay = { services.player.play(it) }, onRecord = { stopForProPromotion(services) })
        SceneButton("开始练习 · 分角色朗读评分", true, false, onPractice)
    }
}

@Composable
private fun SceneLive(conversation: SceneConversation, model: SpeakingModel, onBack: () -> Unit) {
    val services = LocalAppServices.current
    val scope = rememberCoroutineScope()
    val micPermission = rememberMicPermission()
    var tapToSpeak by remember { mutableStateOf(false) }
    var tapEpoch by remember { mutableIntStateOf(0) }
    // The typed path is opt-in: "打字" swaps the talk bar for a text field.
    var typing by remember { mutableStateOf(false) }
    var draft by remember { mutableStateOf("") }
    // Only the last turn's state drives the busy flag on the talk button.
    val turn = conversation.turns.lastOrNull()
    val turnState = turn?.state?.collectAsState()?.value
    var lookupWord by remember { mutableStateOf<String?>(null) }
    var selectedScore by remember { mutableStateOf<WordScore?>(null) }
    val listState = rememberScrollState()
    // The hint entry is offered only on this bubble, matched by identity below. When it is null,
    // the opening line carries the hint instead.
    val lastVoiced = conversation.turns.lastOrNull { it.state.value.ai.isNotBlank() }
    var hintOpen by remember { mutableStateOf(false) }
    // Keys are the opening object or a turn object, so each bubble's translation follows its
    // object rather than its position.
    var translations by remember { mutableStateOf<Map<Any, String>>(emptyMap()) }
    // This is keyed the same way as the translations map: by the last turn with a reply, or by the
    // opening when no turn has replied yet. It exists so the scroll effect can watch it.
    val translatedHere = translations[lastVoiced ?: conversation.dialog.opening]

    fun openHint() {
        // Playback is stopped before the hint opens so the voice does not keep talking underneath
        // it.
        conversation.playback.stop()
        hintOpen = true
    }

    // Fetches the translation of a bubble and stores it under that bubble's key.
    fun translate(key: Any, text: String) {
        scope.launch {
            // A failed request stores nothing, so the bubble stays untranslated and tapping it
            // again retries.
            val zh = runCatching { model.api.translate(text) }.getOrNull() ?: return@launch
            // A new map is assigned instead of mutating the old one, so the state write triggers
            // recomposition.
            translations = translations + (key to zh)
        }
    }

    // Keep the latest message on screen whenever something new lands, the
    // keyboard moves or the input mode switches.
    val imeBottom = androidx.compose.foundation.layout.WindowInsets.ime.getBottom(androidx.compose.ui.platform.LocalDensity.current)
    // Any change to these keys reruns the scroll, including a translation of the latest bubble,
    // which makes that bubble taller.
    LaunchedEffect(conversation.turns.size, turnState?.ai, turnState?.user, turnState?.error, imeBottom, typing, translatedHere) {
        // Two frame waits let the new bubble or the moved keyboard inset be measured first;
        // scrolling at once would use the old maxValue and stop short of the newest message.
        androidx.compose.runtime.withFrameNanos { }
        androidx.compose.runtime.withFrameNanos { }
        listState.scrollTo(listState.maxValue)
    }
    // Nothing can be sent once model.percent is 0, or while the conversation is ended, busy,
    // reviewing or settling.
    val sendEnabled = model.percent != 0 && !conversation.ended && !conversation.busy && !conversation.reviewing && !conversation.settling
    // The hint is hidden while a tap-to-talk recording is active.
    val hintAvailable = sendEnabled && !tapToSpeak
    Column(Modifier.fillMaxSize().background(Tp.bg).statusBarsPadding().navigationBarsPadding().imePadding().padding(horizontal = TpMeasure.cardSmall), verticalArrangement = Arrangement.spacedBy(TpMeasure.inset)) {
        androidx.compose.foundation.layout.Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            ActionText("‹ 返回", onBack)
            SpeakText("${conversation.dialog.role.name} · 实战", 18, modifier = Modifier.weight(1f))
            QuotaRing(model.percent)
        }
        TaskChips(conversation, !typing)
        // The message column absorbs the leftover height and scrolls; the input
        // stays pinned below.
            Column(
                Modifier.weight(1f).verticalScroll(listState).testTag("scene-messages"),
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            ) {
        // The opening line gets the hint only while no turn has a reply.
        PartnerBubble(conversation.dialog.opening.en, translations[conversation.dialog.opening], { source -> conversation.playback.play(conversation.dialog.opening.en, conversation.dialog.role.voice, 1.0, conversation.session, source) }, { translate(conversation.dialog.opening, conversation.dialog.opening.en) }, { lookupWord = it }, conversation.dialog.opening, if (hintAvailable && lastVoiced == null) ::openHint else null)
                Spacer(Modifier.height(TpSpace.regular))
                conversation.turns.forEach { turn ->
                    key(turn) {
                        val turnState by turn.state.collectAsState()
                        // Deleted turns stay in the list and collapse here. They appear with no
                        // enter animation, so new bubbles show at once.
                        AnimatedVisibility(turnState.user.isNotBlank() && !conversation.deleted.contains(turn), enter = EnterTransition.None, exit = shrinkVertically() + fadeOut()) {
                            UserBubble(turnState.user, turnState.scores, { selectedScore = it }) { scope.launch { conversation.delete(turn, model, services) } }
                        }
                        // The error text doubles as the retry control for that turn.
                        if (turnState.error != null) ActionText(turnState.error!!) { turn.retry() }
                        if (turnState.ai.isNotBlank()) {
                            PartnerBubble(turnState.ai, translations[turn], { source -> conversation.playback.play(turnState.ai, conversation.dialog.role.voice, 1.0, conversation.session, source) }, { translate(turn, turnState.ai) }, { lookupWord = it }, turn, if (hintAvailable && lastVoiced === turn) ::openHint else null)
                            Spacer(Modifier.height(TpSpace.regular))
                        }
                        // This placeholder shows only while the turn is busy and no transcript has
                        // arrived.
                        if (turnState.busy && turnState.user.isBlank()) SpeakText("正在听…", 15, Tp.soft)
                    }
                }
                Spacer(Modifier.height(TpSpace.compact))
            }
        // At 12 or more successful rounds with at least one task still false, the talk ends here
        // and the review button is offered.
        if (conversation.successful.size >= 12 && conversation.tasks.any { !it }) {
            SpeakText("这段对话聊到这里啦", 17)
            SceneButton("去看点评") { conversation.finish() }
        } else if (conversation.successful.size in 10..11 && !conversation.ended) SpeakText("还能再聊 ${12 - conversation.successful.size} 轮", 15, Tp.soft)
        if (!conversation.ended) {
        if (typing) androidx.compose.foundation.layout.Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TpSpace.small)) {
            // An edit that would exceed 400 characters is dropped whole, so an oversized paste
            // leaves the draft unchanged.
            BasicTextField(draft, onValueChange = { if (it.length <= 400) draft = it }, Modifier.weight(1f).background(Tp.card, TpShape.cardSmall).padding(TpSpace.regular), enabled = sendEnabled, textStyle = TextStyle(color = Tp.ink, fontSize = TpFontSize.size18), maxLines = 2)
            TpButton("发送", { sendTyped(conversation, draft) }, Modifier, sendEnabled && draft.isNotBlank())
            LabeledSpeakingAction(TpIcons.keyboard, "收起键盘") { typing = false }
        }
            // Shows a replying notice only when sending is blocked for a reason other than
            // model.percent being 0.
            if (!sendEnabled && model.percent != 0) SpeakText("正在回复…", 15, Tp.soft)
            if (!typing) TapRecordingHint()
            if (!typing) androidx.compose.foundation.layout.Row(Modifier.fillMaxWidth().background(Tp.paper, TpShape.pill).padding(TpSpace.small), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TpSpace.small)) {
                // Only a change in tapEpoch matters. Incrementing it tells TapToTalkButton to
                // cancel the current recording.
                if (tapToSpeak) LabeledSpeakingAction(TpIcons.close, "取消") { tapEpoch++ }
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
                        // The file is deleted after send has been given recording.wav. Using
                        // services.scope instead of the screen's scope lets the delete finish even
                        // if this screen leaves composition.
                        services.scope.launch(Dispatchers.IO) { recording.delete() }
                    },
                    { services.setToast(it) },
                    Modifier.weight(1f),
                    enabled = sendEnabled,
                    busy = turnState?.busy == true,
                    cancelEpoch = tapEpoch,
                    onActiveChange = { tapToSpeak = it },
                )
                // Switching to typing is refused while sending is disabled or a recording is in
                // progress.
                ActionText("打字") { if (sendEnabled && !tapToSpeak) typing = true }
            }
        }
    }
    // The hint is drawn after the column so it sits above the whole screen.
    if (hintOpen) SceneHint(conversation, model) { hintOpen = false }
    // Word lookup card.
    lookupWord?.let { word -> services.lookupCache?.let { cache ->
        LaunchedEffect(word) { services.telemetry?.event("lookup_open") }
        // A successful detail is cached when cacheKey() yields a key. Any failure becomes a
        // LiveLookup whose explanation carries an error message instead.
        LookupCard(word, model.api, cache, { lookupWord = null }) { blob, captureId -> scope.launch { runCatching { services.api.lookupDetail(blob, captureId, null, null, null).copy(userQuery = word, isSingleWord = word.any { it.isLetter() }).also { live -> live.cacheKey()?.let { cache.put(it, json.encodeToString(com.aldavia.persistence.LiveLookup.serializer(), live)) } } }.getOrElse { com.aldavia.persistence.LiveLookup(wordExplanation = com.aldavia.persistence.LiveExplanationSection(error = "释义未能获取，请重试一次。")) } } }
    } }
    // Phoneme breakdown of the selected word.
    selectedScore?.let { score -> PhonemeSheet(score, { selectedScore = null }, { play(services, it) }) { stopForProPromotion(services) } }
}

/**
 * Exposes the three screens as composable function values, so callers can hold them without seeing
 * the private SceneLive.
 */
object SceneDialogScreen {
    val list: @Composable (ScenePage, (SceneDialog) -> Unit, () -> Unit, () -> Unit, () -> Unit, (SceneResume) -> Unit) -> Unit =
        { page, open, live, review, history, resume ->
            SceneList(page, open, live, review, history, resume)
        }

    val detail: @Composable (SceneDialog, ScenePage, () -> Unit, () -> Unit, (String) -> Unit) -> Unit =
        { scene, page, back, practice, review ->
            SceneDetail(scene, page, back, practice, review)
        }

    val live: @Composable (SceneConversation, SpeakingModel, () -> Unit) -> Unit =
        { conversation, model, back ->
            SceneLive(conversation, model, back)
        }
}

@Composable
private fun ResumeCard(resume: SceneResume, onTap: () -> Unit) {
    Box(Modifier.fillMaxWidth().clip(TpShape.card).background(DesignTokens.paper_0d7).clickable(onClick = onTap).padding(TpSpace.regular).testTag("scene-resume")) {
        Column(verticalArrangement = Arrangement.spacedBy(DesignTokens.gap_4dp)) {
            SpeakText("继续昨天的「${resume.title}」", TpFontSize.size17, DesignTokens.ink_0d7, null)
            SpeakText("聊到第 ${resume.turns} 轮 · 点这里接着聊", TpFontSize.size14L, DesignTokens.soft_0d7, null)
        }
    }
}

@Composable
private fun SceneCard(scene: SceneDialog, onOpen: () -> Unit) {
    // Keeps the click handler pointing at the latest onOpen without rebuilding the clickable
    // modifier.
    val onOpen by rememberUpdatedState(onOpen)
    Card(
        shape = TpShape.cardSmall,
        colors = CardDefaults.cardColors(containerColor = DesignTokens.paper_0d7),
        elevation = CardDefaults.cardElevation(0.dp),
        modifier = Modifier.fillMaxWidth().heightIn(min = TpSize.buttonHeight).clickable(onClick = onOpen).testTag("scene-row-${scene.role.name.length}"),
    ) { Row(Modifier.fillMaxWidth().padding(TpMeasure.cardSmall), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
        Column(Modifier.weight(1f), verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(DesignTokens.gap_1dp)) { SpeakText(scene.title, TpFontSize.size19, 0L, null); SpeakText(scene.subtitle, TpFontSize.size14L, DesignTokens.faint_0d7, null) }
        SpeakText("›", TpFontSize.size32, DesignTokens.accent_0d7L, null) } }
}
