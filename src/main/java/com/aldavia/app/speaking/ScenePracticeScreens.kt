/*
 * Runs two speaking-practice screens for a scene: a grouped list of scene words that can each be
 * recorded and scored, and a step-by-step warmup or correction drill over suggested answer lines.
 * Each screen builds its own recorder (a silent one under UI testing), a scene SpeakSession and an
 * account assessor, and lifecycle and dispose effects release them. A take is transcribed and
 * scored, and the results go into SpeakingModel scoring and progress. Busy or rate-limited server
 * failures become a retry deadline on System.nanoTime. The top-level assess works on the same
 * pending, score and retained-audio state that SceneWords hands to every word card.
 */
package com.aldavia.app.speaking

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.aldavia.app.AppServices
import com.aldavia.media.PronunciationAssessor
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleStartEffect
import com.aldavia.app.LocalAppServices
import com.aldavia.app.media.rememberMicPermission
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpSpace
import com.aldavia.domain.PhonemeTips
import com.aldavia.domain.SceneWarmup
import com.aldavia.domain.SceneWord
import com.aldavia.domain.SentenceScore
import com.aldavia.domain.SpeakingScene
import com.aldavia.domain.WordScore
import com.aldavia.media.AudioRecorder
import com.aldavia.media.PlaybackFocus
import com.aldavia.media.Recording
import com.aldavia.media.SilentRecorder
import com.aldavia.media.SystemAudioRecorder
import com.aldavia.network.SpeakBoard
import com.aldavia.network.SpeakFailure
import com.aldavia.network.SpeakSession
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Lists the scene's words under group headers, one card per word keyed by its en text, so en must
 * be unique across the list. All cards share one recorder, session, assessor and state holders,
 * and they look up scores, pending flags and retained audio by en. A scored word placed in
 * detailState opens the phoneme sheet at the bottom.
 */
@Composable
fun SceneWords(scene: SpeakingScene, model: SpeakingModel) {
    val context = LocalContext.current
    val services = LocalAppServices.current
    val scope = rememberCoroutineScope()
    val requestMic = rememberMicPermission()
    val playback by PlaybackFocus.current.collectAsState()
    val playing = playback != null

    // remember keeps one recorder for as long as this composition lives; with the uiTesting flag a
    // SilentRecorder in cacheDir replaces the system recorder.
    val recorder = remember<AudioRecorder> {
        if (services.flags.uiTesting) {
            SilentRecorder(context.cacheDir)
        } else {
            SystemAudioRecorder(context, services.scope, true)
        }
    }
    val session = remember { SpeakSession(SpeakBoard.SCENE) }
    val assessor = remember { accountAssessor(context, services) }
    // Keyed by word en; each result replaces the whole map so Compose sees the change.
    val scores = remember { mutableStateOf<Map<String, SentenceScore>>(emptyMap()) }
    val detailState = remember { mutableStateOf<WordScore?>(null) }
    var detail by detailState
    // The en of every word whose assessment is in flight; assess adds it at the start and removes
    // it in finally.
    val pendingAssessments = remember { mutableStateOf(emptySet<String>()) }
    // Takes kept after a busy or rate-limited failure, each with the earliest nanoTime at which a
    // retry is allowed.
    val retainedAudio = remember { mutableStateMapOf<String, RetainedPracticeAudio>() }
    val expanded = remember { mutableStateOf<String?>(null) }

    // Keyed on the assessor, so it is released when this screen leaves composition.
    DisposableEffect(assessor) { ReleaseAssessorOnDispose(assessor) }
    LifecycleStartEffect(Unit) { SceneStopOrDispose(this, services, recorder) }

    LazyColumn(
        contentPadding = PaddingValues(bottom = TpSpace.section),
        verticalArrangement = Arrangement.spacedBy(TpSpace.compact),
    ) {
        item {
            SpeakText("${scene.words.size} 个常用词", 18)
        }
        // groupBy keeps first-seen order, so headers appear in the order of each group's first
        // word in scene.words.
        for ((group, words) in scene.words.groupBy { it.group }) {
            item {
                SpeakText(group, 18, color = Tp.soft)
            }
            items(words, key = { it.en }) { word ->
                SceneCard {
                    with(SceneWordCardContent(
                        word, expanded, scores, pendingAssessments, retainedAudio, playing, recorder, requestMic,
                        services, model, session, assessor, scope, detailState,
                    )) { Content() }
                }
            }
        }
    }

    // Both dismiss callbacks clear detail; the last one also tells the user to re-read with the
    // button beside the word.
    detail?.let { word ->
        PhonemeSheet(word, { detail = null }, { source -> scope.launch { speakScoredWord(services, word, source) } }) {
            detail = null
            services.setToast("点一下这个词旁边的按钮再读一次")
        }
    }
}

/**
 * Assesses one take of a scene word: transcription and scoring, results saved to the model and
 * progress; a busy or rate-limited failure keeps the take for a retry.
 */
internal suspend fun assess(
    retryAudio: SnapshotStateMap<String, RetainedPracticeAudio>,
    model: SpeakingModel,
    services: AppServices,
    pending: MutableState<Set<String>>,
    session: SpeakSession,
    assessor: PronunciationAssessor,
    scores: MutableState<Map<String, SentenceScore>>,
    word: SceneWord,
    audio: ByteArray,
) {
    // The word counts as pending before any work starts; finally clears it whatever the outcome.
    pending.value += word.en
    try {
        coroutineScope {
            // Transcription and scoring run concurrently on the same bytes; coroutineScope cancels
            // the other task if one fails and rethrows the error here.
            val transcribed = async { TranscribeTask(model, audio, word, session)() }
            val score = async { AssessWithTimeout(word, assessor, audio)() }
            transcribed.await()
            // A null score leaves the block without saving anything, yet control still reaches the
            // retained-audio removal below, just as on success.
            val result = score.await() ?: return@coroutineScope null
            scores.value = scores.value + (word.en to result)
            model.score(null, "word", result)
            model.progress?.score(model.today, word.en, result, false, true)
        }
        // After a finished assessment, scored or not, no take is kept for retry.
        retryAudio.remove(word.en)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so a cancelled caller is not reported as a failed take.
        throw error
    } catch (error: Exception) {
        val speakFailure = error as? SpeakFailure
        speakFailure?.let(model::failure)
        // Keep the audio when the server asks to retry later.
        if (speakFailure?.code in setOf("busy", "rate_limited")) {
            // Example: retryAfter 5 gives a deadline of now plus 5_000_000_000 ns. A null or
            // negative retryAfter gives now, so a retry is allowed at once. Errors that are not
            // SpeakFailure have a null code, which is not in the set, so their take is dropped.
            retryAudio[word.en] = RetainedPracticeAudio(
                audio,
                System.nanoTime() + (speakFailure?.retryAfter ?: 0).coerceAtLeast(0) * 1_000_000_000L,
            )
        } else {
            retryAudio.remove(word.en)
        }
        services.setToast("跟读暂时失败，请重试")
    } finally {
        pending.value -= word.en
    }
}

/**
 * Shows one line at a time in its casual or formal wording; a recorded take is scored, a result
 * card appears, and next advances. completed collects the indices that got a heard transcript, and
 * onDone receives its size. In correction mode the title and score kind change, the formal toggle
 * is hidden, and warmup-group progress is never recorded.
 */
@Composable
fun WarmupScreen(
    lines: List<SceneWarmup>,
    model: SpeakingModel,
    dialogId: String,
    correction: Boolean,
    onClose: () -> Unit,
    onDone: (Int) -> Unit,
) {
    val services = LocalAppServices.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val requestMic = rememberMicPermission()
    val playback by PlaybackFocus.current.collectAsState()
    val playing = playback != null
    val recorder = remember<AudioRecorder> {
        if (services.flags.uiTesting) {
            SilentRecorder(context.cacheDir)
        } else {
            SystemAudioRecorder(context, services.scope, true)
        }
    }
    val assessor = remember { accountAssessor(context, services) }
    val session = remember { SpeakSession(SpeakBoard.SCENE) }
    var index by remember { mutableIntStateOf(0) }
    var formal by remember { mutableStateOf(false) }
    val scoreState = remember { mutableStateOf<SentenceScore?>(null) }
    var score by scoreState
    val transcriptState = remember { mutableStateOf<String?>(null) }
    var transcript by transcriptState
    val recordingState = remember { mutableStateOf(false) }
    var recording by recordingState
    var busy by remember { mutableStateOf(false) }
    // Counts new recordings on the current line; retries leave it alone, and next resets it.
    var attempts by remember { mutableIntStateOf(0) }
    // Indices of lines that produced a transcript; skipped lines stay out.
    var completed by remember { mutableStateOf(emptySet<Int>()) }
    val clipState = remember { mutableStateOf<Recording?>(null) }
    var clip by clipState
    var detail by remember { mutableStateOf<WordScore?>(null) }
    val slowState = remember { mutableStateOf(false) }
    var slow by slowState
    var resultShown by remember { mutableStateOf(false) }
    // A nanoTime deadline set by a busy or rate-limited failure; while it is non-null, the retry
    // button is shown.
    var retryAt by remember { mutableStateOf<Long?>(null) }

    // An index out of range, including an empty lines list, makes the screen render nothing.
    val line = lines.getOrNull(index) ?: return
    val phrase = if (formal) line.formal else line.casual

    // Drops the current clip and deletes its file in the background.
    fun discardClip() {
        val old = clip
        clip = null
        // The delete runs on the app-wide scope and IO dispatcher, so it still finishes after this
        // screen goes away.
        services.scope.launch(Dispatchers.IO) { old?.file?.delete() }
    }

    fun next() {
        retryAt = null
        services.stopSpeech()
        discardClip()
        if (index == lines.lastIndex) {
            // Example: with 5 lines and one skipped, onDone gets 4 and the warmup group is not
            // recorded.
            if (!correction && completed.size == lines.size) {
                services.scope.launch { model.progress?.warmupGroup(model.today) }
            }
            onDone(completed.size)
            return
        }
        index += 1
        attempts = 0
        score = null
        transcript = null
        resultShown = false
    }

    // A new take counts as an attempt and clears any retry deadline. A retry resends the stored
    // clip, and only when nothing is running and the deadline has passed.
    fun assess(recorded: Recording? = null, retry: Boolean = false) {
        if (retry) {
            if (busy || clip == null) return
            // A retry waits until the server's retry-after has passed.
            if (System.nanoTime() < (retryAt ?: 0L)) {
                services.setToast("跟读暂时失败，请重试")
                return
            }
        } else {
            attempts += 1
            retryAt = null
        }
        // busy is set before the launch so a second tap is blocked; finally clears it even after
        // the early returns inside.
        busy = true
        val reference = phrase.en
        scope.launch {
            try {
                // A new take with a null recording ends here, and finally resets busy.
                val audio = if (retry) clip!! else recorded ?: return@launch
                if (!retry) {
                    // The previous clip's file is deleted before the new take replaces it.
                    discardClip()
                    clip = audio
                }
                coroutineScope {
                    assessRecording(this, model, audio, reference, session, assessor, transcriptState, scoreState)
                }
                // A blank transcript means nothing was heard: the line is not marked done, but the
                // attempt still counts.
                if (transcript.isNullOrBlank()) {
                    services.setToast("没听清，再说一次？")
                    return@launch
                }
                score?.let { model.score(dialogId, if (correction) "correction" else "warmup", it) }
                model.progress?.spoken(model.today)
                score?.let { model.progress?.score(model.today, reference, it, true, true) }
                completed = completed + index
                retryAt = null
                resultShown = true
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                val speakFailure = error as? SpeakFailure
                speakFailure?.let(model::failure)
                // Same retry rule as the word list: retryAfter seconds are converted to
                // nanoseconds, with null or negative values treated as 0.
                retryAt = if (speakFailure?.code in setOf("busy", "rate_limited")) {
                    System.nanoTime() + (speakFailure?.retryAfter ?: 0).coerceAtLeast(0) * 1_000_000_000L
                } else {
                    null
                }
                services.setToast("跟读暂时失败，请重试")
                // A failure still shows the result area, so the next button appears and the user
                // can move on.
                resultShown = true
            } finally {
                busy = false
            }
        }
    }

    LifecycleStartEffect(Unit) {
        // Recording state and the recorder go to the stop effect whenever the lifecycle leaves the
        // started state.
        WarmupStopEffect(this, services, recordingState, recorder)
    }
    DisposableEffect(Unit) {
        // Deletes the last recording when the screen leaves composition.
        WarmupDisposeEffect(assessor, services, clipState, recorder)
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Tp.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(TpSpace.page),
        verticalArrangement = Arrangement.spacedBy(TpSpace.regular),
    ) {
        SceneTitle(if (correction) "再练一遍 ${index + 1}/${lines.size}" else "热身 ${index + 1}/${lines.size}", onClose)
        SpeakText(line.cueEn, 18, color = Tp.soft)
        SpeakText("你可以这样回答：", 15, color = Tp.soft)
        SceneCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                PronunciationMarks(
                    phrase.en,
                    score,
                    busy,
                    onWord = { detail = it },
                    highlights = phrase.highlight,
                    onReadWord = { word -> scope.launch { services.speakWord(word) } },
                    enabled = !recording && !busy,
                )
            }
            SpeakerAction(enabled = !recording && !busy) { source ->
                scope.launch { speakPhraseFromButton(services, phrase, source, slowState) }
            }
        }
        if (phrase.zh.isNotBlank()) SpeakText(phrase.zh)
        // Switching wording is blocked while recording or scoring, and it clears the score, the
        // retry deadline, the clip and the result, since they belong to the old phrase.
        if (!correction) ActionText(if (formal) "正式 · 换成日常说法" else "日常 · 换成正式说法") {
            if (!recording && !busy) { formal = !formal; score = null; retryAt = null; discardClip(); resultShown = false }
        }
        }

        if (resultShown) {
            SceneCard {
            // 80 is the pass mark: 80 reads as good, 79 as close.
            SpeakText(if (score == null) "这次没有评分" else if (score!!.overall >= 80) "很好" else "差一点", 23)
            SpeakText("第 $attempts 次尝试", 14, color = Tp.soft)
            transcript?.let { heard ->
                SpeakText("我听到的是：$heard", 16)
            }
            // Picks the lowest-scoring phone across all words and shows a tip only when it scored
            // under 80 and PhonemeTips has an entry for it.
            score?.words?.flatMap { it.phones }?.minByOrNull { it.score }?.takeIf { it.score < 80 }?.let { weak ->
                PhonemeTips.tips[weak.phone]?.let { tip -> SpeakText("/${weak.phone}/ 这个音不太准。$tip", 15, color = Tp.soft) }
            }
            Row {
                SpeakerAction(enabled = !recording && !busy) { source ->
                    scope.launch { speakPhraseFromButton(services, phrase, source, slowState) }
                }
                // Plays back the user's own last take; it does nothing when there is no clip.
                ActionText("听我的") { clip?.let { scope.launch { playRecording(services, it) } } }
            }
            }
        }

        if (retryAt != null) {
            SceneButton("跟读暂时失败，请重试", !busy && !recording) { assess(retry = true) }
        }

        if (resultShown) {
            // The label depends on the position and the mode; every label calls next.
            SceneButton(
                if (index < lines.lastIndex) "下一句"
                else if (correction) "完成"
                else "开始实战",
                !busy && !recording,
                onClick = ::next,
            )
        }

        // Starting a recording first stops speech and clips; a null model.percent counts as 100.
        TapToTalkButton(
            recorder,
            model.percent ?: 100,
            {
                services.stopSpeech()
                services.clips?.stop()
            },
            requestMic,
            { assess(it) },
            { services.setToast(it) },
            size = RecordingSize.LARGE,
            enabled = !playing,
            processing = busy,
            processingLabel = "正在评分…",
            onRecordingChange = { recording = it },
        )
        SpeakText("说完会自动停，也可以点一下停止", 14, color = Tp.soft)

        Row {
            // Skipping calls next without adding this index to completed.
            ActionText("跳过") {
                if (!recording && !busy) {
                    next()
                }
            }
            // Flips slow mode and replays the phrase right away at the new speed.
            ActionText(if (slow) "慢速 ✓" else "慢速") {
                if (!recording && !busy) {
                    slow = !slow
                    scope.launch { speakPhrase(services, phrase, slowState) }
                }
            }
        }
    }

    // Unlike the word list, closing this sheet only clears detail.
    detail?.let { word ->
        PhonemeSheet(word, { detail = null }, { source -> scope.launch { speakScoredWord(services, word, source) } }) { detail = null }
    }
}
