/*
 * Renders a speaking-practice coach for one stored session. The user sees the generated line,
 * hears it read aloud, records a take, gets it graded and submits it, and can ask for rewrites.
 * CoachContent looks up the session once per id and keeps a player, a recorder and a model across
 * recompositions. Every exit goes through leave(), which cancels the grading job, stops playback
 * and cancels the recorder before calling onClose. Two local flags record that a submit finished
 * (aLine) and that playback failed (bLine), and the generated lesson card appears only when both
 * are set.
 */
package com.aldavia.app.speaking

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.minimumInteractiveComponentSize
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.aldavia.app.AppServices
import com.aldavia.designsystem.Tp
import com.aldavia.domain.WordScore
import com.aldavia.media.AudioRecorder
import com.aldavia.media.Recording
import com.aldavia.network.SpeakFailure

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun CoachContent(services: AppServices, sessionId: Int, onClose: () -> Unit, onBack: () -> Unit = onClose) {
    // The lookup reruns only when sessionId changes. A missing session shows a message and returns
    // before any other state or effect is created.
    val session = remember(sessionId) { services.sessions.get(sessionId) }
    if (session == null) {
        EmptyMsg("这个会话不存在了（已关闭？）")
        return
    }
    val scope = rememberCoroutineScope()
    // The player, recorder, model and kept set survive recomposition but are not keyed on
    // sessionId. The same kept set is handed to every play call as its keep argument.
    val playback = remember { SpeakingPlayback() }
    val recorder = remember { AudioRecorder(services.app) }
    val model = remember { SpeakingModel() }
    val kept = remember { mutableSetOf<String>() }

    // aLine becomes true only after a submit coroutine returns. bLine becomes true on a playback
    // failure and is reset to false by every play or playWord call.
    var aLine by remember { mutableStateOf(false) }
    var bLine by remember { mutableStateOf(false) }
    var recording by remember { mutableStateOf<Recording?>(null) }
    var recError by remember { mutableStateOf<String?>(null) }
    // The permission state is read once here, and afterwards it changes only through the
    // permission launcher's result.
    var hasMic by remember { mutableStateOf(recorder.hasPermission()) }
    // These are read from the session on each composition rather than remembered, so they show
    // whatever the session holds at that moment.
    val score = session.score
    val prosody = session.prosody
    val asr = session.asr
    var selectedWord by remember { mutableStateOf<WordScore?>(null) }
    var recJob by remember { mutableStateOf<Job?>(null) }

    // With no phrase loaded the default text is the empty string. Clearing bLine hides the earlier
    // failure panel until a new failure sets it again.
    fun play(text: String = session.phrase?.en ?: "", keep: Any? = kept) {
        bLine = false
        playback.play(text, session.voice, 1.0, session.session, keep)
    }
    fun playWord(word: String, keep: Any? = kept) {
        bLine = false
        playback.playWord(word, session.wordVoice, session.session, keep)
    }

    // The current take is captured before the field is cleared, so the delete acts on the old
    // file. The delete runs on the app-wide scope with Dispatchers.IO, so it is not cancelled when
    // this screen leaves; a null take deletes nothing.
    fun discard() {
        val record = recording
        recording = null
        services.scope.launch(Dispatchers.IO) { record?.file?.delete() }
    }
    // Leaving the coach cancels any in-flight work and silences the voice.
    fun leave() {
        // Grading is cancelled and the voice stopped first. recorder.cancel() is a suspend call,
        // so it runs on the app scope, which outlives this composition.
        recJob?.cancel()
        playback.stop()
        services.scope.launch { recorder.cancel() }
        onClose()
    }
    // Catches system back for every exit from the coach.
    CatchBack { leave() }

    // A grant only records permission and does not start recording, so the user must tap record
    // again. A denial also shows the settings hint.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasMic = granted
        if (!granted) recError = "需要麦子权限，请到系统设置里开"
    }
    // This drops the reference to the previous take without deleting its file, and clears the
    // error, the selected word and playback. If recorder.start() throws, the exception message is
    // shown, or a fixed fallback when the message is null or empty. The trailing Unit keeps the
    // lambda typed as () -> Unit.
    val doStart: () -> Unit = {
        recording = null; recError = null; selectedWord = null; playback.stop()
        try {
            recorder.start()
        } catch (e: Exception) {
            recError = "录音起不来：${if (e.message.isNullOrEmpty()) "通话/其他应用占着麦子了" else e.message}"
        }
        Unit
    }
    // Without permission, the first tap only requests it and does not start recording.
    val onRecord = {
        if (!hasMic) permLauncher.launch(Manifest.permission.RECORD_AUDIO) else doStart()
    }
    // Runs once per entry into the screen, and only when no phrase exists yet and a request is
    // pending. pending is cleared before generation starts, so re-entering the screen does not
    // start a second run.
    LaunchedEffect(Unit) {
        val req = session.pending
        if (session.phrase == null && req != null) {
            session.pending = null
            LearnGen.runInto(services, session, sessionId, req.level, req.type, req.requested)
        }
    }
    // Keyed on the remembered player, so this disposes only when the screen leaves. The recorder
    // is cancelled on the app scope because this composition's scope is already going away.
    DisposableEffect(playback) {
        onDispose {
            playback.stop()
            // Cancel an in-flight recording when the screen goes away.
            if (recorder.recording) services.scope.launch { recorder.cancel() }
        }
    }
    // Each failure is passed to the model and shows the candidate panel. A toast is raised once
    // model.percent reads 0. The callback is removed on dispose, so the player no longer calls
    // into this screen.
    DisposableEffect(playback, services) {
        playback.onFailure = { failure: SpeakFailure ->
            model.failure(failure)
            bLine = true
            if (model.percent == 0) services.setToast("今天的口语额度用完了，明天 0 点恢复")
        }
        onDispose { playback.onFailure = null }
    }

    Column(Modifier.fillMaxSize().background(Tp.page)) {
        PageHeader("口语陪练", subtitle = "不是考试。练好了，连工作发言都更稳。", onBack = onBack, right = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The toggle writes through session.updateAutoPlay on the composition scope, and
                // the switch reads session.autoPlay back.
                Switch(checked = session.autoPlay, onCheckedChange = { on -> scope.launch { session.updateAutoPlay(on) } })
                Pill("close", Tp.soft) { leave() }
            }
        })
        SpeakScroll {
            val line = session.phrase
            if (line == null) {
                val req = session.pending
                if (req != null) {
                    // Finds the certificate whose code equals req.requested. With no match the
                    // suffix is the empty string, so the level line ends after the type label.
                    val certLabel = CEFR_CERTS.firstOrNull { it.code == req.requested }?.label?.let { " → 用于$it" }.orEmpty()
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Tp.card) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            SpeakText("AI 生成中…", 12, Tp.teal)
                            // Level "auto" shows the grading placeholder instead of the level
                            // line. An unknown type key is shown raw.
                            SpeakText(if (req.level == "auto") "分级中…" else "${req.level} · ${TYPE_LABEL[req.type] ?: req.type}$certLabel", 17)
                            SpeakText(req.topic, 16, Tp.soft)
                            SpeakText("听一遍 → 用自己的话说 → 即时评分纠音", 14, Tp.muted)
                        }
                    }
                } else {
                    // No phrase and no pending request means generation ended without a line, so
                    // genError is shown, or a default text when it is null.
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Tp.card) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            SpeakText(session.genError ?: "AI 没生成出来 :(", 17)
                            SpeakText("回到「口语陪练」重新挑场景试试", 14, Tp.soft)
                        }
                    }
                }
            } else {
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Tp.card) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // An empty target falls back to showing the line's level.
                        SpeakText("${TYPE_LABEL[line.type] ?: line.type} · 目标 ${line.target.ifEmpty { line.level }}", 12, Tp.teal)
                        SpeakText(line.zh, 17, modifier = Modifier.animateContentSize())
                    }
                }

                // Switching level drops the current take and regenerates the line.
                LevelPicker(session.level) { level ->
                    if (level != session.level) {
                        // Picking the current level does nothing. A different level deletes the
                        // current take before the session changes level.
                        discard()
                        scope.launch { session.changeLevel(level) }
                    }
                }

                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Button({ play() }, Modifier.weight(1f).minimumInteractiveComponentSize(), shape = RoundedCornerShape(50), colors = ButtonDefaults.buttonColors(containerColor = Tp.accent, contentColor = Color.White)) { SpeakText("▶ AI 先说", 15) }
                }

                SpeakText("你来说（系统麦）→ 即时评分纠音", 12, Tp.accent)

                // Without a system recorder only a hint panel is added, and the record controls
                // stay visible.
                if (!recorder.hasRecorder) {
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(11.dp), color = Tp.rizzBg) {
                        SpeakText("（模拟器没系统录音，真机里这里是「系统录音」。先想一句，再点 \"Space\" \"Rizz\" 继续。)", 12, Tp.rizzInk, Modifier.padding(10.dp))
                    }
                }

                AudioCapsule(
                    recording,
                    recorder.recording,
                    onRecord,
                    {
                        // discard() must run before the new take is assigned, because it deletes
                        // whatever recording holds; reversing the order would delete the new file.
                        // The grading job is kept in recJob so leave() can cancel it.
                        recorder.stop { value ->
                            discard()
                            recording = value
                            recJob = scope.launch { session.grade(sessionId, value) }
                        }
                    },
                    {
                        // Clearing a take deletes its file, stops the voice and clears the
                        // session's score.
                        discard()
                        playback.stop()
                        scope.launch { session.clearScore() }
                    },
                )
                recError?.let { SpeakText(it, 12, Color(0xFFEA4646), Modifier.padding(horizontal = 4.dp)) }

                // onDismissHistory clears the historical score and prosody. onRefreshProsody
                // regrades the last scored recording with pronOnly = false and does nothing when
                // there is none. onPlayback plays the current take only if one exists.
                if (score != null) {
                    PronunciationScoreCard(
                        score = score,
                        isHistory = session.scoreIsHistory,
                        selectedWord = selectedWord,
                        onSelectWord = { slot -> selectedWord = slot },
                        onClearWord = { selectedWord = null },
                        onPlayWord = ::playWord,
                        onDismissHistory = {
                            session.score = null
                            session.scoreIsHistory = false
                            session.prosody = null
                        },
                        prosody = prosody,
                        asr = asr,
                        prosodyIsHistory = session.prosodyIsHistory,
                        prosodyLoading = session.prosodyLoading,
                        onDismissProsodyHistory = {
                            session.prosody = null
                            session.prosodyIsHistory = false
                        },
                        onRefreshProsody = {
                            val at = session.lastScoredRec
                            if (at != null) scope.launch { gradeInner(services, session, at, pronOnly = false) }
                        },
                        currentRecording = recording,
                        session = session,
                        scope = scope,
                        onPlayback = {
                            recording?.let { rec -> scope.launch { playback.playRecording(services, rec) } }
                        },
                    )
                } else if (hasMic) {
                    // Shown when there is no score yet but the mic is allowed; the next branch
                    // covers a missing permission.
                    SpeakText("你说完后点 “Submit” → 系统麦录一次 → 三项评分（发音/流利/语调 · 满分 100，带词级红绿）", 12, Tp.soft)
                } else {
                    SpeakText("麦子没权限时语音直通车没用，先点一次 “录音” 再说", 12, Tp.soft)
                }

                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Sending needs a take, no recording in progress and no submit already
                    // running. The click also skips when session.busy is set, and aLine flips only
                    // after submit returns.
                    val canSend = recording != null && !recorder.recording && !session.submitting
                    Button(
                        {
                            if (!session.busy) {
                                recJob = scope.launch {
                                    session.submit(sessionId, recording)
                                    aLine = true
                                }
                            }
                        },
                        Modifier.weight(1f).minimumInteractiveComponentSize(), shape = RoundedCornerShape(50), enabled = canSend, colors = ButtonDefaults.buttonColors(containerColor = Tp.accent, contentColor = Color.White, disabledContainerColor = Tp.chip, disabledContentColor = Tp.muted),
                    ) { SpeakText("Submit", 15) }
                }

                // takeIf turns a false flag into null, so the panel composes only when the flag is
                // true.
                aLine.takeIf { it }?.let {
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = Tp.userBg) {
                        SpeakText("（流式打字…AI 逐字出现～ 想要更自然吗？下一行有三条改法）", 13, Tp.userInk, Modifier.padding(10.dp))
                    }
                }
                bLine.takeIf { it }?.let {
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(11.dp), color = Tp.rizzBg) {
                        // After a playback failure, the line's candidates are listed one per line
                        // with a bullet prefix.
                        SpeakText(line.candidates.joinToString("\n") { "· $it" }, 13, Tp.rizzInk, Modifier.padding(10.dp))
                    }
                }
                // Once both replies are in, offer the generated lesson card.
                if (aLine && bLine) {
                    GeneratedLessonCard(services, session)
                }
                AssistNudge(session)
                // A null or empty rewrite list shows the button that requests rewrites. Otherwise
                // each option is a card, and tapping it runs pickMeaning as the cancellable
                // recJob.
                session.rewrites?.takeIf { it.isNotEmpty() }?.let { options ->
                    SpeakText("更自然的说法", 12)
                    for ((idx, option) in options.withIndex()) {
                        TpCard(onClick = { recJob = scope.launch { session.pickMeaning(option) } }) {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                SpeakText(option.zh, 18, modifier = Modifier.weight(1f))
                                // The first option is the most likely reading.
                                if (idx == 0) {
                                    SpeakText("最有可能", 13, Tp.ok, Modifier.background(Tp.okSoft, CircleShape).padding(8.dp, 3.dp))
                                }
                            }
                            SpeakText(option.why, 14, Tp.soft)
                            // The spinner appears only on the card whose zh matches
                            // selectedMeaning while the session is busy.
                            if (session.busy && session.selectedMeaning == option.zh) {
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    CoachSpinner()
                                    SpeakText("正在生成…", 14, Tp.soft)
                                }
                            }
                        }
                    }
                } ?: SpeakButton("改得更自然（3 条）", background = Tp.card, foreground = Tp.accent, border = BorderStroke(1.dp, Tp.accent.copy(alpha = 0.35f))) {
                    scope.launch { session.rewrite() }
                }
            }
        }
        if (recorder.recording) {
            // Covers the whole screen while recording. The first callback stores the take it
            // receives. The second stops the recorder with an empty callback, so that result is
            // dropped, and clears the current take.
            Box(Modifier.fillMaxSize().recordingInterrupter({ recording = it }) { scope.launch { recorder.stop { }; recording = null } })
        }
        // The grade-limit and generation-limit nudges are independent, so both render when both
        // limits are set. Their callbacks either stop the voice and close, or reset wavePickDone
        // in the voice prefs and close.
        if (session.gradeLimitFor != null) {
            CoachUpgradeNudge(
                session, onClose,
                { playback.stop(); onClose() },
                { val myVoice = services.voice; myVoice.prefs = myVoice.prefs.copy(wavePickDone = false); onClose() },
                "coachGrade"
            )
        }
        // Receives the current take so the history nudge can reflect it.
        CoachHistoryNudge(session, recording)
        if (session.genLimitFor != null) {
            CoachUpgradeNudge(
                session, onClose,
                { playback.stop(); onClose() },
                { val myVoice = services.voice; myVoice.prefs = myVoice.prefs.copy(wavePickDone = false); onClose() },
                "coachGen"
            )
        }
    }
}
