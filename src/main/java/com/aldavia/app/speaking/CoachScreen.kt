/*
 * The speaking-coach UI: a home card that previews the current topic and opens the coach, and a
 * full screen that runs one coach session. CoachScreen first waits for coachStore.load(), then
 * builds a CoachSession from the stored state, a topic and an assessor. Until that finishes it
 * draws nothing. CoachContent then reads run.stage on every recomposition: stage 1 shows the topic
 * and records speech, stage 2 lists guessed meanings, and any other stage shows the phrase for
 * repeating, with stage 4 adding the pronunciation score. The recorder, playback, last take and
 * running Job live inside CoachContent and are torn down by leave() or by the effect keyed on the
 * session.
 */
package com.aldavia.app.speaking

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldavia.app.LocalAppServices
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpText
import com.aldavia.designsystem.TpType
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.testTag
import com.aldavia.designsystem.CardVariant
import com.aldavia.designsystem.TpCard
import com.aldavia.designsystem.TpIcon
import com.aldavia.designsystem.TpIcons
import kotlinx.coroutines.launch
import java.util.UUID
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.aldavia.persistence.CoachStore
import kotlinx.coroutines.CoroutineScope
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.aldavia.app.media.rememberMicPermission
import com.aldavia.designsystem.TpIconButton
import com.aldavia.domain.PhonemeTips
import com.aldavia.domain.PronunciationBand
import com.aldavia.domain.WordScore
import com.aldavia.media.AudioRecorder
import com.aldavia.media.Recording
import com.aldavia.media.SilentRecorder
import com.aldavia.media.SystemAudioRecorder
import kotlinx.coroutines.Job
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign

/**
 * Draws one topic. When topic.example is set it shows fixed sample text instead of topic.text.
 * Otherwise it shows a thumbnail when a bitmap has loaded, the topic text, and, only for topics
 * without a photo, a change control that calls onChange. bubble adds a tail under the card and
 * hides the photo context line.
 */
@Composable
fun CoachTopicCard(topic: CoachTopic, bubble: Boolean = false, onChange: () -> Unit) {
    val services = LocalAppServices.current
    // The state is keyed by the photo id, so switching topics resets it to null and the previous
    // topic's image is not shown while the new one loads.
    val bitmap = remember(topic.photo?.id) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(topic.photo?.id) {
        // A topic without a photo, or a null result from services.photos.image, leaves the state
        // null, so the Row simply omits the Image.
        bitmap.value = topic.photo?.let { services.photos.image(it.id, 200)?.asImageBitmap() }
    }
    Column(Modifier.fillMaxWidth().drawBehind {
        // Speech-bubble tail below the card's lower-left edge
        if (bubble) {
            val p = Path().apply {
                // The triangle runs from (14dp, height − 3dp) down to (12dp, height + 8dp) and
                // back up to (30dp, height − 3dp). It starts 3dp inside the card so it overlaps
                // the rounded edge, and it reaches 8dp below the bottom edge.
                moveTo(14.dp.toPx(), size.height - 3.dp.toPx()); lineTo(12.dp.toPx(), size.height + 8.dp.toPx()); lineTo(30.dp.toPx(), size.height - 3.dp.toPx()); close()
            }
            // The tail is filled with the same color that the background modifier below uses, so
            // it reads as part of the card.
            drawPath(p, Tp.card)
        }
    }.background(Tp.card, RoundedCornerShape(22.dp)).padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (topic.example) {
            SpeakText("比如这样说", 13, Tp.soft)
            SpeakText("blueberry 很甜 nut butter 太多了", 16)
            SpeakText("↓", 16, Tp.soft)
            BasicText("The blueberries are sweet, but I put too much nut butter on them.", style = TpType.serif(18.sp).copy(color = Tp.ink))
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                bitmap.value?.let {
                    Image(it, null, Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SpeakText("可以说说这个", 13, Tp.soft)
                    BasicText(topic.text, style = TpText.body.copy(color = Tp.topic, fontSize = 18.sp, fontWeight = FontWeight.SemiBold))
                    // The context line appears only in the full card and only for photo topics.
                    // orEmpty() turns a missing context into empty text rather than skipping the
                    // line.
                    if (!bubble && topic.photo != null) SpeakText(topic.context.orEmpty(), 14, Tp.soft)
                }
                // The change control appears only when the topic has no photo. widthIn(min = 48dp)
                // keeps its touch target at least 48dp wide.
                if (topic.photo == null) {
                    Column(
                        Modifier.widthIn(min = 48.dp).clickable(onClick = onChange).padding(vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) { SpeakText("⟳", 24, Tp.brand); SpeakText("换一个", 13, Tp.brand) }
                }
            }
        }
    }
}

/**
 * Renders nothing when services.coachStore is null. The topic is recomputed on every recomposition
 * from the entries, the collected store state and the model clock's current instant. Tapping the
 * card calls onOpen(photo id, false). The mic button calls onOpen(photo id, true).
 */
@Composable
fun CoachHomeCard(model: SpeakingModel, onOpen: (UUID?, Boolean) -> Unit) {
    val services = LocalAppServices.current
    val store = services.coachStore ?: return
    val state by store.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed on the store, so load() runs once per store instance. The results reach this card
    // through the collected state rather than through a return value.
    LaunchedEffect(store) { store.load() }
    val topic = coachTopic(services.entries, state, model.clock.instant())
    TpCard(
        Modifier
            .fillMaxWidth()
            .testTag("coach-home")
            .clickable { onOpen(topic.photo?.id, false) },
        variant = CardVariant.Large,
        color = Tp.brand,
    ) {
        SpeakText("这句话英语怎么说", 24, Tp.ink)
        SpeakText("说中文也行，我教你用英语说出来", 16, Tp.ink)
        // Highlighted topic card; tapping it asks the store for another topic
        CoachTopicCard(topic, true) { scope.launch { advanceCoachTopic(store) } }
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            // percent == 0 switches the label. The circle below uses the muted colors and turns
            // its clickable off in that case. This leaves tapping the card, which passes false for
            // auto-start, as the only way in.
            SpeakText(if (model.percent == 0) "明天 0 点恢复" else "点一下说话", 18, Tp.ink)
            Spacer(Modifier.width(12.dp))
            Box(
                Modifier
                    .size(56.dp)
                    .background(if (model.percent == 0) Tp.line else Tp.card, CircleShape)
                    .testTag("coach-start")
                    .clickable(enabled = model.percent != 0) { onOpen(topic.photo?.id, true) },
                contentAlignment = Alignment.Center,
            ) { TpIcon(TpIcons.Mic, tint = if (model.percent == 0) Tp.soft else Tp.brand) }
        }
    }
}

/// Starts a background load of the coach home card from the given store.
private fun launchCoachHomeLoad(scope: CoroutineScope, store: CoachStore) {
    // The returned Job is not kept, so this load cannot be cancelled from here.
    scope.launch { store.load() }
}

/// Opens the topic's photo (its id, or null when the topic has none) with
/// the "speak now" flag set.
private fun openTopicPhoto(
    onOpenPhoto: (UUID?, Boolean) -> Unit,
    topic: CoachTopic,
) {
    onOpenPhoto(topic.photo?.id, true)
}

/// The speaking coach screen. Loads the coach preferences, picks a topic
/// (the given photo's entry, or a suggested one), and shows the session.
@Composable
fun CoachScreen(photoId: UUID?, autoStart: Boolean, onBack: () -> Unit) {
    // Returns without drawing anything when either the speaking service or the coach store is
    // absent.
    val svc = LocalAppServices.current
    val speaking = svc.speaking ?: return
    val coachStore = svc.coachStore ?: return
    val context = LocalContext.current
    // Null until the load below has built the session.
    var session by remember { mutableStateOf<CoachSession?>(null) }

    // Keyed on Unit, so the session is built once per entry into composition. Later changes to
    // photoId do not rebuild it.
    LaunchedEffect(Unit) {
        val loaded = coachStore.load()
        // A photo id that svc.entry cannot resolve gives null, and the code then falls back to the
        // suggested topic, exactly as when no id is given.
        val photo = photoId?.let { svc.entry(it) }
        val topic = photo?.let { CoachTopic(it) }
            ?: coachTopic(svc.entries, loaded, speaking.clock.instant())
        // Assigning session triggers a recomposition, and that recomposition switches the screen
        // from blank to CoachContent.
        session = CoachSession(
            speaking,
            coachStore,
            loaded,
            topic,
            accountAssessor(context, svc),
        )
    }

    // The value is copied into a local so the null check smart-casts. A delegated var cannot be
    // smart-cast.
    val current = session
    if (current != null) {
        CoachContent(
            run = current,
            onBack = onBack,
            autoStart = autoStart,
        )
    }
}

/**
 * Drives one CoachSession. Button handlers launch session calls such as submit, chooseLevel,
 * chooseAccent and next in the screen scope. Layout follows run.stage, run.busy and the local
 * recording flag. Any action that could overlap with recording or a pending request is disabled
 * while either is active. Jobs whose handles are kept go into work, and recorded takes go into
 * lastTake, so retry, replay, leave() and the disposer can reach them.
 */
@Composable
internal fun CoachContent(
    run: CoachSession,
    autoStart: Boolean,
    onBack: () -> Unit,
) {
    val services = LocalAppServices.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val requestMic = rememberMicPermission()
    val model = run.model
    val stage = run.stage
    // The maximum recording length depends on the stage. The recorder is remembered with that
    // value as its key, so a stage that needs a different length gets a new recorder. Under UI
    // testing a SilentRecorder writing to the cache directory replaces the system recorder.
    val recordingSeconds = coachRecordingSeconds(stage)
    val recorder: AudioRecorder = remember(recordingSeconds) {
        if (services.flags.uiTesting) SilentRecorder(
            context.cacheDir,
        ) else SystemAudioRecorder(context, scope, maxSeconds = recordingSeconds)
    }

    // Starts from autoStart and is cleared as soon as any recording becomes active. Because of
    // that, auto-start fires at most once, even when the session later returns to stage 1.
    var pendingAutoStart by remember { mutableStateOf(autoStart) }
    var recording by remember { mutableStateOf(false) }
    // lastTake and work are kept as MutableState objects, not only as delegates, because
    // CoachDisposer and understandClip receive the state holders themselves.
    val lastTakeState = remember { mutableStateOf<Recording?>(null) }
    var lastTake by lastTakeState
    var wordScore by remember { mutableStateOf<WordScore?>(null) }
    var audioError by remember { mutableStateOf(false) }
    val workState = remember { mutableStateOf<Job?>(null) }
    var work by workState
    // Tags the clips this screen starts on the shared playback.
    val playbackSource = remember { Any() }
    // Remembered without keys, so one playback instance serves the whole time this composable is
    // on screen. Its error callback only raises audioError, which shows the retry hint under the
    // actions.
    val playback = remember {
        SpeakingPlayback(
            context,
            model.api,
            scope,
            model::quota,
        ) { _ -> audioError = true }
    }

    // Cancels the pending request first, then cancels recording on services.scope rather than the
    // screen scope. The screen scope is cancelled when this composable leaves composition.
    // Playback and speech are stopped before onBack navigates away.
    fun leave() {
        work?.cancel()
        services.scope.launch { CancelRecording(recorder)() }
        playback.stop()
        services.stopSpeech()
        onBack()
    }

    // Defaults to the current phrase's English text and the session accent. A null phrase makes
    // the call a no-op. british selects the voice name "emily", and otherwise "cherry". audioError
    // is cleared first so a successful retry hides the hint.
    fun play(text: String? = run.phrase?.en, british: Boolean = run.british) {
        if (text == null) return
        audioError = false
        playback.play(text, if (british) "emily" else "cherry", 1.0, run.session, playbackSource)
    }

    // Plays a single word in run.wordVoice. When no source is given, the clip is tagged with this
    // screen's playbackSource. PhonemeSheet passes its own source.
    fun playWord(word: String, source: Any? = null) {
        audioError = false
        playback.playWord(word, run.wordVoice, run.session, source ?: playbackSource)
    }

    // The system back gesture goes through the same teardown as the on-screen back button.
    BackHandler(onBack = ::leave)

    // Runs when the session object changes or the screen leaves composition. Clearing lastTake
    // keeps a take from an earlier session out of replay and retry.
    // CoachDisposer also releases the session's assessor and deletes the last take.
    DisposableEffect(run) {
        val disposer = CoachDisposer(playback, run, services, workState, lastTakeState, recorder)
        onDispose {
            disposer.dispose()
            services.stopSpeech()
            lastTake = null
        }
    }

    // Replays the phrase whenever the level or accent changes.
    LaunchedEffect(stage >= 3, run.level, run.british) {
        // The key is the boolean stage >= 3, not the stage itself. For example, moving from stage
        // 2 to 3 flips the key from false to true and plays the phrase. Moving from 3 to 4 keeps
        // the key true and does not replay; only a level or accent change does.
        if (stage >= 3) {
            play()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Tp.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp)
            .padding(top = 4.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TpIconButton(TpIcons.Back, "返回", ::leave)
            // Accent toggle
            if (stage >= 3) {
                Row(
                    modifier = Modifier
                        .background(Tp.card, CircleShape)
                        .padding(4.dp),
                ) {
                    // Each pair is (isBritish, label). The option whose flag equals run.british is
                    // highlighted.
                    listOf(false to "🇺🇸 美音", true to "🇬🇧 英音").forEach { (isBritish, label) ->
                        SpeakText(
                            label,
                            14,
                            modifier = Modifier
                                .background(
                                    if (run.british == isBritish) Tp.brandSoft else Tp.card,
                                    CircleShape,
                                )
                                .clickable(enabled = !recording && !run.busy) {
                                    // chooseAccent updates run.british, and the change retriggers
                                    // the replay effect above.
                                    scope.launch { chooseAccent(run, isBritish) }
                                }
                                .padding(10.dp),
                        )
                    }
                }
            }
        }
        if (stage >= 3) {
            SpeakText("你的话，地道的英语", 24)
            // Level picker
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Tp.paper, CircleShape)
                    .padding(4.dp),
            ) {
                // The first element of each pair is the level key passed to chooseLevel and
                // compared with run.level for highlighting.
                listOf("basic" to "入门", "daily" to "日常", "ielts" to "雅思 7+").forEach { (level, label) ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .background(
                                if (run.level == level) Tp.brandSoft else Tp.paper,
                                CircleShape,
                            )
                            .clickable(enabled = !recording && !run.busy) {
                                // lastTake is cleared before the level changes, so the replay
                                // action has nothing to play until a new take is recorded.
                                lastTake = null
                                scope.launch { chooseLevel(run, level) }
                            }
                            .padding(vertical = 14.dp),
                        contentAlignment = Alignment.Center,
                    ) { SpeakText(label, 17) }
                }
            }
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Stage 1 shows the topic, stage 2 the guessed meanings, later stages the phrase.
            when (stage) {
                1 -> {
                    // In the full card the change control asks the session for another topic
                    // through changeTopic, not through the store as the home card does.
                    CoachTopicCard(run.topic) { scope.launch { changeTopic(run) } }
                    Spacer(Modifier.height(28.dp))
                }
                2 -> {
                    SpeakText("你是想说……？", 26)
                    SpeakText(
                        if (run.topic.photo != null) "结合你的照片和你说的词，我们猜了几种意思"
                        else "根据你说的话，我们猜了几种意思",
                        15,
                        Tp.soft,
                    )
                    // Options are numbered from 1 for display. While the session is busy, every
                    // card except the one whose zh equals selectedMeaning is dimmed, and the
                    // selected one is drawn in the success color.
                    run.options.forEachIndexed { index, option ->
                        TpCard(
                            Modifier
                                .fillMaxWidth()
                                .clickable(enabled = !run.busy) {
                                    // The Job is stored in work so leave() and the disposer can
                                    // cancel the request if the user leaves mid-request.
                                    work = scope.launch { understandOption(run, option) }
                                },
                            color = if (run.busy && run.selectedMeaning != option.zh) Tp.paper else Tp.card,
                        ) {
                            SpeakText(
                                "${index + 1}. ${option.zh}",
                                17,
                                if (run.selectedMeaning == option.zh) Tp.ok else Tp.ink,
                            )
                        }
                    }
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        // sayAgain() is called directly on the session rather than launched in a
                        // coroutine like the other actions.
                        SpeakText(
                            "都不是，我再说一次",
                            16,
                            Tp.soft,
                            Modifier
                                .clickable(enabled = !run.busy) { run.sayAgain() }
                                .padding(vertical = 12.dp),
                        )
                    }
                }
                else -> {
                    val phrase = run.phrase
                    if (phrase != null) {
                        SceneCard {
                            // Stage 4 shows the result of the last take. Other phrase stages show
                            // the sentence with tappable words and its Chinese text.
                            if (stage == 4) {
                                val score = run.score
                                if (score == null) {
                                    SpeakText("这次没有评分", 23)
                                } else {
                                    // PronunciationBand.of maps the overall score to one of three
                                    // bands. Each band picks both the color and the label beside
                                    // the number.
                                    val (color, label) = when (PronunciationBand.of(score.overall)) {
                                        PronunciationBand.GOOD -> Tp.ok to "发音很好"
                                        PronunciationBand.FAIR -> Tp.warn to "发音再练一次就更好"
                                        PronunciationBand.POOR -> Tp.bad to "发音还要多练练"
                                    }
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        BasicText(
                                            buildAnnotatedString {
                                                // The number is drawn at 44sp with the unit suffix
                                                // appended at 16sp in the same text.
                                                append(score.overall.toString())
                                                withStyle(SpanStyle(fontSize = 16.sp)) { append(" 分") }
                                            },
                                            Modifier.testTag("coach-score"),
                                            style = TpText.body.copy(
                                                color = color,
                                                fontSize = 44.sp,
                                                fontWeight = FontWeight.SemiBold,
                                                lineHeight = 52.sp,
                                            ),
                                        )
                                        SpeakText(label, 18, color, Modifier.weight(1f))
                                    }
                                }
                                // Counts coachWords matches in what the user originally said. For
                                // example, three matches show the count 3 next to the one full
                                // sentence. Zero matches switch to a different message.
                                val count = coachWords.findAll(run.original).count()
                                SpeakText(
                                    if (count == 0) "刚才说的是中文 → 现在 1 整句英语"
                                    else "刚才 $count 个词 → 现在 1 整句",
                                    16,
                                    Tp.ok,
                                )
                                // The improvement line is shown only when the session provides a
                                // value.
                                run.improvement?.let { SpeakText("比刚才高 $it 分", 16, Tp.ok) }
                                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                    SpeakText("今天第 ${run.todayCount} 句", 14, Tp.soft)
                                    if (run.firstCheckIn) {
                                        SpeakText("今日打卡完成", 14, Tp.ok)
                                    }
                                }
                                // Feedback inside the marks is turned off. Tapping a scored word
                                // plays it and sets wordScore, which opens the PhonemeSheet at the
                                // bottom of this function.
                                PronunciationMarks(
                                    phrase.en,
                                    score,
                                    onWord = {
                                        playWord(it.word)
                                        wordScore = it
                                    },
                                    onReadWord = { playWord(it) },
                                    enabled = !recording && !run.busy,
                                    showFeedback = false,
                                )
                                // The weakest phoneme gets a tip when it scores under 80.
                                val worst = score?.words
                                    ?.flatMap { it.phones }
                                    ?.minByOrNull { it.score }
                                    ?.takeIf { it.score < 80 }
                                // A tip shows only when PhonemeTips has an entry for that phoneme.
                                // For example, phone scores of 92, 74 and 88 pick 74, which is
                                // under 80, so that phoneme's tip is shown if it exists.
                                worst?.let { phone ->
                                    PhonemeTips.tips[phone.phone]?.let { tip ->
                                        SpeakText("/${phone.phone}/ 这个音不太准。$tip", 14, Tp.soft)
                                    }
                                }
                            } else {
                                // The layout comes from onTextLayout and is used by drawBehind. It
                                // is null until the first layout, so underlines appear from the
                                // next draw onward.
                                var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
                                val text = buildAnnotatedString {
                                    append(phrase.en)
                                    coachWords.findAll(phrase.en).forEach { match ->
                                        if (!recording && !run.busy) {
                                            addLink(
                                                LinkAnnotation.Clickable(
                                                    match.range.first.toString(),
                                                    linkInteractionListener = { playWord(match.value) },
                                                ),
                                                match.range.first,
                                                match.range.last + 1,
                                            )
                                        }
                                    }
                                }
                                BasicText(
                                    text,
                                    Modifier
                                        .testTag("coach-sentence")
                                        .drawBehind {
                                            layout?.let {
                                                // The matches are found again here, so the
                                                // underlines use exactly the same ranges as the
                                                // links.
                                                wordUnderlines(
                                                    it,
                                                    coachWords.findAll(phrase.en).map { word -> word.range }.toList(),
                                                )
                                            }
                                        },
                                    style = TpType.serif(23.sp).copy(color = Tp.ink, lineHeight = 32.sp),
                                    onTextLayout = { layout = it },
                                )
                                SpeakText(phrase.zh, 16, Tp.soft)
                            }
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Full-sentence playback is disabled while recording or busy. It
                                // shows playback.loading and audioError for this screen's source.
                                SpeakerAction(
                                    playbackSource,
                                    !recording && !run.busy,
                                    playback.loading,
                                    audioError,
                                    "整句播放",
                                ) { play() }
                                if (stage == 4) {
                                    CoachAction(
                                        "听我的",
                                        compact = true,
                                        enabled = !recording && !run.busy,
                                    ) {
                                        // Replay does nothing until a take exists. Speech is
                                        // stopped before the recorded clip plays so the two don't
                                        // overlap.
                                        lastTake?.let { take ->
                                            scope.launch {
                                                services.stopSpeech()
                                                replayClip(playback, services, take)
                                            }
                                        }
                                    }
                                }
                            }
                            if (audioError) {
                                SpeakText("声音暂时没出来，点整句播放重试", 14, Tp.soft)
                            }
                        }
                    }
                }
            }
            run.error?.let { error ->
                if (error == "发送失败，点击重试") {
                    ActionText(error) {
                        // Resends the stored last take through understandClip for the current
                        // stage. The new Job replaces work.
                        work = scope.launch { understandClip(stage, run, lastTakeState) }
                    }
                } else {
                    SpeakText(error, 16, Tp.soft)
                }
            }
        }
        // Stage 2 has no record button, because the user answers there by choosing an option.
        if (stage != 2) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // In stage 4 the row splits its width 1 : 1.4 : 1 between this spacer, the record
                // button and the next-sentence action, which keeps the button centered.
                if (stage == 4) {
                    Spacer(Modifier.weight(1f))
                }
                Box(
                    modifier = if (stage == 4) Modifier.weight(1.4f) else Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    // A null percent is treated as 100. The callback passed before requestMic
                    // stops playback, speech and any clips in services.clips.
                    TapToTalkButton(
                        recorder,
                        model.percent ?: 100,
                        {
                            playback.stop()
                            services.stopSpeech()
                            services.clips?.stop()
                        },
                        requestMic,
                        { take ->
                            lastTake = take
                            // Each finished take is kept for replay and retry. The submit Job goes
                            // into work so it can be cancelled.
                            work = scope.launch { run.submit(stage, take) }
                        },
                        { services.toast = it },
                        size = RecordingSize.LARGE,
                        processing = run.busy,
                        processingLabel = if (stage == 1) "正在理解你的话…" else "正在评分…",
                        maxSeconds = recordingSeconds,
                        idleLabel = when (stage) {
                            // The idle label depends on the stage: stage 1, stage 4, and every
                            // other stage each get their own text.
                            1 -> "点一下说话"
                            4 -> "再说一次"
                            else -> "点一下跟读"
                        },
                        autoStart = pendingAutoStart && stage == 1,
                        onRecordingChange = { active ->
                            recording = active
                            if (active) {
                                // Clearing the flag on the first active recording prevents a
                                // second auto-start. The recording flag itself disables the level,
                                // accent, word and action controls.
                                pendingAutoStart = false
                            }
                        },
                    )
                }
                if (stage == 4) {
                    CoachAction(
                        "说下一句",
                        Modifier.weight(1f),
                        enabled = !recording && !run.busy,
                    ) {
                        // Stops all audio and drops the last take before the session moves on, so
                        // replay cannot play a take of the previous phrase.
                        playback.stop()
                        services.stopSpeech()
                        lastTake = null
                        scope.launch { run.next() }
                    }
                }
            }
        }
        // The hint under the record button appears only in stage 1.
        if (stage == 1) {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                SpeakText("说几个词也行，夹中文也行", 14, Tp.soft)
            }
        }
    }
    val score = wordScore
    // The sheet stays open while wordScore is set. Both the dismiss callback and the final
    // callback clear it, and the play callback replays the word with the sheet's own source.
    if (score != null) {
        PhonemeSheet(
            score,
            { wordScore = null },
            { source -> playWord(score.word, source) },
            { wordScore = null },
        )
    }
}

/** The small rotating arc shown while a coach session is generated. */
@Composable
private fun CoachSpinner() {
    // The arc turns once every 900ms at a constant speed and repeats forever.
    val transition = rememberInfiniteTransition(label = "coach-generating")
    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing)),
        label = "rotation"
    )
    Canvas(modifier = Modifier.size(16.dp)) {
        // A 270° arc leaves a 90° gap, and that gap makes the rotation visible.
        drawArc(
            color = Tp.soft,
            startAngle = rotation,
            sweepAngle = 270f,
            useCenter = false,
            style = Stroke(width = 2.dp.toPx())
        )
    }
}

/** One pill action. Unless compact, the single-line text shrinks to fit the width. */
@Composable
private fun CoachAction(
    text: String,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // Compact actions get 14dp side padding, no minimum height and fixed 15sp text. Full actions
    // get 10dp padding and at least 48dp height, and their one line of text shrinks from 15sp in
    // 0.5sp steps down to 7.5sp until it fits the width.
    val horizontal = if (compact) 14.dp else 10.dp
    Box(
        modifier = modifier
            .then(if (compact) Modifier else Modifier.heightIn(min = 48.dp))
            .clip(CircleShape)
            .background(Tp.practiceAction)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = horizontal, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        BasicText(
            text = text,
            modifier = if (compact) Modifier else Modifier.fillMaxWidth(),
            maxLines = 1,
            autoSize = if (compact) null else TextAutoSize.StepBased(
                minFontSize = 7.5.sp,
                maxFontSize = 15.sp,
                stepSize = 0.5.sp
            ),
            style = TextStyle(
                color = Tp.ink,
                fontSize = 15.sp,
                lineHeight = 21.75.sp,
                textAlign = TextAlign.Center
            )
        )
    }
}
