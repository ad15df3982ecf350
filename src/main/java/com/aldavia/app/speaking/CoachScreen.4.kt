package com.aldavia.app.speaking

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldavia.app.LocalAppServices
import com.aldavia.app.media.rememberMicPermission
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpCard
import com.aldavia.designsystem.TpIconButton
import com.aldavia.designsystem.TpIcons
import com.aldavia.designsystem.TpText
import com.aldavia.designsystem.TpType
import com.aldavia.domain.PhonemeTips
import com.aldavia.domain.PronunciationBand
import com.aldavia.domain.WordScore
import com.aldavia.media.AudioRecorder
import com.aldavia.media.Recording
import com.aldavia.media.SilentRecorder
import com.aldavia.media.SystemAudioRecorder
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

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
    val recordingSeconds = coachRecordingSeconds(stage)
    // The recorder is rebuilt whenever the stage's recording limit changes, because the limit is
    // fixed when it is created. UI-testing builds get a SilentRecorder instead of the microphone.
    val recorder: AudioRecorder = remember(recordingSeconds) {
        if (services.flags.uiTesting) SilentRecorder(
            context.cacheDir,
        ) else SystemAudioRecorder(context, scope, maxSeconds = recordingSeconds)
    }

    // Auto-start is spent once a recording actually begins, so coming back to stage 1 later in the
    // same screen does not open the mic again on its own.
    var pendingAutoStart by remember { mutableStateOf(autoStart) }
    var recording by remember { mutableStateOf(false) }
    var lastTake by remember { mutableStateOf<Recording?>(null) }
    var wordScore by remember { mutableStateOf<WordScore?>(null) }
    var audioError by remember { mutableStateOf(false) }
    var work by remember { mutableStateOf<Job?>(null) }
    // Tags the clips this screen starts on the shared playback.
    val playbackSource = remember { Any() }
    // Created once for the screen. A failed clip only raises audioError, and play and playWord
    // clear it before each attempt, so the notice reflects the latest try.
    val playback = remember {
        SpeakingPlayback(
            context,
            model.api,
            scope,
            model::quota,
        ) { _ -> audioError = true }
    }

    // Stops pending work, the recorder and every audio path before navigating, so nothing keeps
    // recording or talking after the screen is gone. The dispose effect below repeats the same
    // cleanup.
    fun leave() {
        work?.cancel()
        recorder.cancel()
        playback.stop()
        services.stopSpeech()
        onBack()
    }

    // The defaults are read at call time, so a bare play() uses the current phrase and accent. It
    // does nothing while there is no phrase yet.
    fun play(text: String? = run.phrase?.en, british: Boolean = run.british) {
        if (text == null) return
        audioError = false
        playback.play(playbackSource, text, british)
    }

    fun playWord(word: String, source: String? = null) {
        audioError = false
        playback.playWord(playbackSource, word, run.british, source)
    }

    BackHandler(onBack = ::leave)

    // Runs when the session object changes or the screen leaves composition. Clearing lastTake
    // keeps a take from an earlier session out of replay and retry.
    DisposableEffect(run) {
        onDispose {
            work?.cancel()
            recorder.cancel()
            playback.stop()
            services.stopSpeech()
            lastTake = null
        }
    }

    // Replays the phrase whenever the level or accent changes.
    LaunchedEffect(stage >= 3, run.level, run.british) {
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
            TpIconButton(TpIcons.back, "返回", ::leave)
            // Accent toggle
            if (stage >= 3) {
                Row(
                    modifier = Modifier
                        .background(Tp.card, CircleShape)
                        .padding(4.dp),
                ) {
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
                                    scope.launch { run.switchAccent(isBritish) }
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
                listOf("basic" to "入门", "daily" to "日常", "ielts" to "雅思 7+").forEach { (level, label) ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .background(
                                if (run.level == level) Tp.brandSoft else Tp.paper,
                                CircleShape,
                            )
                            .clickable(enabled = !recording && !run.busy) {
                                // The old take belongs to the previous phrase, so it is dropped
                                // before the level changes what the phrase is.
                                lastTake = null
                                scope.launch { run.switchLevel(level, services) }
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
                    CoachTopicCard(run.topic) { scope.launch { run.begin() } }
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
                    run.options.forEachIndexed { index, option ->
                        TpCard(
                            Modifier
                                .fillMaxWidth()
                                .clickable(enabled = !run.busy) {
                                    // Kept in work so that back navigation or disposal cancels a
                                    // pending choice.
                                    work = scope.launch { run.choose(option) }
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
                            if (stage == 4) {
                                val score = run.score
                                if (score == null) {
                                    SpeakText("这次没有评分", 23)
                                } else {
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
                                // Counts coachWords matches in what the user originally said. Zero
                                // matches switches the caption to the "spoke Chinese" wording.
                                val count = coachWords.findAll(run.original).count()
                                SpeakText(
                                    if (count == 0) "刚才说的是中文 → 现在 1 整句英语"
                                    else "刚才 $count 个词 → 现在 1 整句",
                                    16,
                                    Tp.ok,
                                )
                                run.improvement?.let { SpeakText("比刚才高 $it 分", 16, Tp.ok) }
                                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                    SpeakText("今天第 ${run.todayCount} 句", 14, Tp.soft)
                                    if (run.firstCheckIn) {
                                        SpeakText("今日打卡完成", 14, Tp.ok)
                                    }
                                }
                                // Tapping a scored word plays it and opens its phoneme sheet.
                                // Tapping a link only plays the word.
                                PronunciationMarks(
                                    phrase.en,
                                    score,
                                    onWordClick = {
                                        playWord(it.word)
                                        wordScore = it
                                    },
                                    onLinkClick = { playWord(it) },
                                    enabled = !recording && !run.busy,
                                    showHints = false,
                                )
                                // The weakest phoneme gets a tip when it scores under 80.
                                val worst = score?.words
                                    ?.flatMap { it.phones }
                                    ?.minByOrNull { it.score }
                                    ?.takeIf { it.score < 80 }
                                worst?.let { phone ->
                                    PhonemeTips.tips[phone.phone]?.let { tip ->
                                        SpeakText("/${phone.phone}/ 这个音不太准。$tip", 14, Tp.soft)
                                    }
                                }
                            } else {
                                // Filled by onTextLayout. Until the first layout pass the
                                // underlines are simply not drawn.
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
                                        secondary = true,
                                        enabled = !recording && !run.busy,
                                    ) {
                                        // Does nothing until a take exists. Other audio is stopped
                                        // first so the user's own recording is not mixed with the
                                        // model voice.
                                        lastTake?.let { take ->
                                            scope.launch {
                                                playback.stop()
                                                services.stopSpeech()
                                                services.clips?.play(take)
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
                        work = scope.launch { run.retry(stage, lastTake) }
                    }
                } else {
                    SpeakText(error, 16, Tp.soft)
                }
            }
        }
        // Stage 2 is answered by tapping a meaning, so no record button is shown.
        if (stage != 2) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (stage == 4) {
                    Spacer(Modifier.weight(1f))
                }
                Box(
                    modifier = if (stage == 4) Modifier.weight(1.4f) else Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    // A missing quota percentage is treated as full.
                    TapToTalkButton(
                        recorder,
                        model.percent ?: 100,
                        {
                            // Everything audible is stopped before the mic opens, so playback is
                            // not picked up in the take.
                            playback.stop()
                            services.stopSpeech()
                            services.clips?.stop()
                        },
                        requestMic,
                        { take ->
                            lastTake = take
                            // The take is kept before submitting so that retry and the "听我的"
                            // button can reuse it.
                            work = scope.launch { run.submit(stage, take, services) }
                        },
                        { services.toast = it },
                        size = RecordingSize.LARGE,
                        busy = run.busy,
                        busyLabel = if (stage == 1) "正在理解你的话…" else "正在评分…",
                        maxSeconds = recordingSeconds,
                        label = when (stage) {
                            1 -> "点一下说话"
                            4 -> "再说一次"
                            else -> "点一下跟读"
                        },
                        tapToStop = true,
                        autoStart = pendingAutoStart && stage == 1,
                        onRecordingChange = { active ->
                            recording = active
                            if (active) {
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
                        // Audio is stopped and the take dropped before moving on, so neither the
                        // old phrase nor the old take survives into the next one.
                        playback.stop()
                        services.stopSpeech()
                        lastTake = null
                        scope.launch { run.next() }
                    }
                }
            }
        }
        if (stage == 1) {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                SpeakText("说几个词也行，夹中文也行", 14, Tp.soft)
            }
        }
    }
    // Copied to a local val so it can be smart-cast to non-null.
    val score = wordScore
    if (score != null) {
        PhonemeSheet(
            score,
            { wordScore = null },
            { source -> playWord(score.word, source) },
            { wordScore = null },
        )
    }
}
