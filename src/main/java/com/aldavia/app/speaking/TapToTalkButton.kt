/*
 * Renders a tap-to-talk recording button and its one-time hint, binding a Compose UI to a
 * TapToTalk controller that does the capture. Taps, lifecycle stops, audio focus loss, quota
 * changes and a cancel counter all feed the controller, whose state flow drives the label,
 * colours, halo and accessibility text. Before a start, the button asks for the microphone through
 * askPermission and then requests exclusive transient audio focus, which is abandoned whenever
 * recording ends. rememberRecordingMotion follows the system animator setting to decide whether
 * the halo pulses, and TapRecordingHint writes a seen flag to the same preferences file the button
 * reads.
 */
package com.aldavia.app.speaking

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.database.ContentObserver
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpIcon
import com.aldavia.designsystem.TpIcons
import com.aldavia.designsystem.TpShape
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpText
import com.aldavia.media.AudioFocus
import com.aldavia.media.AudioRecorder
import com.aldavia.media.Recording
import com.aldavia.media.TapToTalk
import kotlinx.coroutines.launch

/**
 * Stateless toward its caller except for the permission flags: recording state lives in the
 * controller, and the parent stops a capture by lowering quota to 0 or by changing cancelSignal to
 * a new positive value.
 */
@Composable
fun TapToTalkButton(
    recorder: AudioRecorder,
    quota: Int,
    stopPlayback: suspend () -> Unit,
    requestPermission: suspend () -> Boolean,
    onSend: (Recording) -> Unit,
    onMessage: (String) -> Unit,
    modifier: Modifier = Modifier,
    size: RecordingSize = RecordingSize.MEDIUM,
    showQuotaMessage: Boolean = true,
    enabled: Boolean = true,
    processing: Boolean = false,
    processingLabel: String = "处理中…",
    cancelSignal: Int = 0,
    maxSeconds: Int = if (size == RecordingSize.MEDIUM) 60 else 15,
    idleLabel: String = "点一下说话",
    sendLabel: Boolean = size == RecordingSize.MEDIUM,
    autoStart: Boolean = false,
    onRecordingChange: (Boolean) -> Unit = {},
) {
    // Coroutines launched here belong to the composition and are cancelled when the button leaves
    // it.
    val scope = rememberCoroutineScope()
    val latestOnSend by rememberUpdatedState(onSend)
    val latestOnMessage by rememberUpdatedState(onMessage)
    // The State holders themselves are kept because askPermission and TapToTalkDisposable read
    // .value later, so they always call the newest lambda.
    val latestStopPlaybackState = rememberUpdatedState(stopPlayback)
    val latestStopPlayback by latestStopPlaybackState
    val latestRequestPermission = rememberUpdatedState(requestPermission)
    val latestOnRecordingChangeState = rememberUpdatedState(onRecordingChange)
    val latestOnRecordingChange by latestOnRecordingChangeState
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val audioManager = remember { context.getSystemService(AudioManager::class.java)!! }
    // A new controller is built only when recorder, size or maxSeconds change; the callbacks go
    // through the updated-state values, so new onSend or onMessage lambdas do not rebuild it.
    val controller = remember(recorder, size, maxSeconds) {
        TapToTalk(
            recorder = recorder,
            scope = scope,
            stopPlayback = { latestStopPlayback() },
            send = { latestOnSend(it) },
            notify = { latestOnMessage(it) },
            maxSeconds = maxSeconds,
        )
    }
    val state by controller.state.collectAsState()
    // Maps each recorder to the controller currently using it, so several buttons sharing one
    // recorder can tell who owns it.
    val activeOwners by controller.activeOwners.collectAsState()
    val preferences = remember { context.getSharedPreferences("speaking_ui", Context.MODE_PRIVATE) }
    val permissionBlocked = remember {
        // Starts blocked only when the microphone is not granted and the mic_requested flag in
        // speaking_ui is already true.
        mutableStateOf(!recorder.hasPermission() && preferences.getBoolean("mic_requested", false))
    }
    val permissionRequesting = remember { mutableStateOf(false) }

    // Local wrapper so every caller passes the same requesting and blocked flags.
    suspend fun requestMicrophonePermission() {
        askPermission(permissionRequesting, latestStopPlaybackState, latestRequestPermission, permissionBlocked)
    }

    // Keyed to the controller so the focus listener always cancels the controller that is
    // currently in use.
    val focusRequest = remember(controller) {
        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setAudioAttributes(AudioFocus.attributes)
            .setOnAudioFocusChangeListener { focusChange ->
                // Any focus loss stops the current capture.
                if (focusChange <= 0) {
                    scope.launch { cancelTalkOnFocus(controller) }
                }
            }
            .build()
    }
    // Re-registers when the lifecycle owner or controller changes; the returned
    // TapToTalkDisposable is the cleanup that runs on those changes or when the button leaves.
    DisposableEffect(lifecycleOwner, controller) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                scope.launch {
                    cancelTalkOnObserve(controller)
                }
            }
            // Returning from the settings screen with the permission granted clears the blocked
            // state without another request.
            if (event == Lifecycle.Event.ON_RESUME && recorder.hasPermission()) {
                permissionBlocked.value = false
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        TapToTalkDisposable(lifecycleOwner, observer, audioManager, focusRequest, scope, latestOnRecordingChangeState, controller)
    }
    // Also runs once at first composition with false, which just abandons a focus request that was
    // never held.
    LaunchedEffect(state.recording) {
        latestOnRecordingChange(state.recording)
        // Release audio focus whenever recording stops.
        if (!state.recording) audioManager.abandonAudioFocusRequest(focusRequest)
    }
    LaunchedEffect(quota) {
        if (quota == 0) controller.cancel()
    }
    // Fires only when the value changes to a positive one: going from 0 to 1 cancels, and the
    // parent must move to 2 to cancel again.
    LaunchedEffect(cancelSignal) { if (cancelSignal > 0) controller.cancel() }
    // Keyed on the controller, so auto-start happens once per controller and uses the quota seen
    // at that moment.
    LaunchedEffect(controller) {
        if (!autoStart || quota <= 0) return@LaunchedEffect
        if (!recorder.hasPermission()) requestMicrophonePermission()
        if (recorder.hasPermission() && audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            controller.start(quota)
        }
    }
    // Another instance recording with the same recorder keeps this one disabled.
    val interactive = enabled &&
        !processing && !state.finishing && quota > 0 &&
        !permissionBlocked.value && !permissionRequesting.value &&
        activeOwners[recorder].let { it == null || it === controller }
    // With sendLabel true and 12 seconds recorded this reads "录音中 · 点一下发送 · 12秒".
    val playingLabel = "录音中 · 点一下${if (sendLabel) "发送" else "停止"} · ${state.seconds}秒"
    val visibleLabel = if (!processing && !state.finishing) {
        if (state.recording) playingLabel else idleLabel
    } else processingLabel
    val reducedMotion = rememberRecordingMotion()
    // Pulses only while recording, never at SMALL size, and only when the system animator setting
    // is enabled.
    val halo = state.recording && size != RecordingSize.SMALL && reducedMotion
    // Alpha swings between 0.18 and 0.48 every 1400 ms and back; when not pulsing, a fixed 0.32 is
    // used.
    val haloAlpha = if (halo) {
        val transition = rememberInfiniteTransition("recordingHalo")
        transition.animateFloat(
            0.18f, 0.48f, infiniteRepeatable(tween(1400), RepeatMode.Reverse), "haloAlpha",
        ).value
    } else 0.32f
    Column(
        modifier = modifier.then(
            if (size == RecordingSize.LARGE) Modifier.fillMaxWidth() else Modifier
        ),
        verticalArrangement = Arrangement.spacedBy(TpSpace.small),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // For MEDIUM while recording, the fill darkens brand toward black by haloAlpha × 0.30,
        // 0.054 to 0.144 while pulsing, or by a fixed 0.14 otherwise; a disabled button uses the
        // line colour.
        Box(
            modifier = when (size) {
                RecordingSize.LARGE -> Modifier.size(TpSpace.camera)
                RecordingSize.MEDIUM -> Modifier.fillMaxWidth().heightIn(min = TpSpace.navItem)
                RecordingSize.SMALL -> Modifier.size(TpSpace.touch)
            }
                .testTag("tap-to-talk")
                .drawBehind {
                    // The ring radius is half the shorter side plus 3 dp, so it sits just outside
                    // the circular clip and is drawn before clipping.
                    if (state.recording && size != RecordingSize.MEDIUM) {
                        drawCircle(
                            color = Tp.brand.copy(alpha = haloAlpha),
                            radius = this.size.minDimension / 2f + 3.dp.toPx(),
                            style = Stroke(width = 3.dp.toPx()),
                        )
                    }
                }
                .clip(if (size == RecordingSize.MEDIUM) TpShape.button else CircleShape)
                .background(
                    if (!interactive) Tp.line
                    else if (state.recording && size == RecordingSize.MEDIUM) lerp(
                        Tp.brand,
                        Color.Black,
                        if (reducedMotion) haloAlpha * 0.30f else 0.14f,
                    )
                    else Tp.brand,
                    if (size == RecordingSize.MEDIUM) TpShape.button else CircleShape,
                )
                .clickable(enabled = interactive, role = Role.Button) {
                    // A tap toggles: while recording it stops and sends, otherwise it runs
                    // permission, then focus, then start.
                    scope.launch {
                        if (state.recording) {
                            controller.stop()
                        } else {
                            if (!recorder.hasPermission()) requestMicrophonePermission()
                            // Still ungranted means refused, or a request was already in flight
                            // and askPermission returned at once.
                            if (!recorder.hasPermission()) return@launch
                            if (audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                                controller.start(quota)
                            } else {
                                // Focus was refused, so nothing is started and the user is told
                                // instead.
                                latestOnMessage("暂时无法使用麦克风")
                            }
                        }
                    }
                }
                .semantics(mergeDescendants = false) {
                    contentDescription = if (state.recording) "停止录音" else "开始录音"
                    // While recording, the state text names the visual effect in use; otherwise it
                    // mirrors the visible label.
                    stateDescription = if (state.recording) {
                        if (size == RecordingSize.MEDIUM) {
                            if (halo) "底色呼吸" else "静态深色底"
                        } else if (halo) {
                            "呼吸外环"
                        } else {
                            "静态外环"
                        }
                    } else {
                        visibleLabel
                    }
                }
                .padding(TpSpace.small),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(TpSpace.tiny),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                TpIcon(
                    icon = if (state.recording) TpIcons.Stop else TpIcons.Mic,
                    modifier = Modifier.testTag(
                        if (state.recording) "record-stop-icon" else "record-mic-icon"
                    ),
                    tint = if (interactive) Tp.card else Tp.soft,
                )
                if (size == RecordingSize.MEDIUM) {
                    BasicText(
                        text = visibleLabel,
                        style = TpText.caption.copy(
                            color = if (interactive) Tp.card else Tp.soft,
                            textAlign = TextAlign.Center,
                        ),
                    )
                }
            }
        }
        if (size == RecordingSize.LARGE) SpeakText(visibleLabel, 16)
        // Shown only when the quota is exactly 0.
        if (quota == 0 && showQuotaMessage) {
            SpeakText("今天的口语额度用完了，明天 0 点恢复", 14, Tp.soft)
        }
        if (permissionBlocked.value) {
            SpeakText("需要麦克风权限", 14, Tp.soft)
            ActionText("开启麦克风") {
                val activity = context.findRecordingActivity()
                // When the system will still show the dialog, the request is repeated in place;
                // otherwise, including when no Activity is found, the app's system settings page
                // opens.
                if (activity?.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) == true) {
                    scope.launch {
                        requestMicrophonePermission()
                    }
                } else {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:${context.packageName}"),
                        ),
                    )
                }
            }
        }
    }
}

/** Stops playback and asks for the microphone once at a time; a refusal marks the button blocked. */
internal suspend fun askPermission(
    requesting: MutableState<Boolean>,
    latestStop: State<suspend () -> Unit>,
    latestPermission: State<suspend () -> Boolean>,
    permissionDenied: MutableState<Boolean>,
) {
    // Re-entrant calls return immediately, so two quick taps yield a single system request.
    if (requesting.value) return
    requesting.value = true
    try {
        // Playback is stopped before the dialog so it does not keep playing behind it.
        latestStop.value()
        val granted = latestPermission.value()
        // A grant clears the blocked flag and a refusal sets it.
        permissionDenied.value = !granted
    } finally {
        // Runs even if the request throws or the coroutine is cancelled, so the button cannot stay
        // stuck disabled.
        requesting.value = false
    }
}

/**
 * Walks the ContextWrapper chain; the Activity check must come first because an Activity is itself
 * a ContextWrapper.
 */
private tailrec fun Context.findRecordingActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findRecordingActivity()
    else -> null
}

@Composable
fun rememberRecordingMotion(): Boolean {
    val context = LocalContext.current
    // Seeded from ValueAnimator.areAnimatorsEnabled, which is false when the animator duration
    // scale is 0.
    val enabled = remember { mutableStateOf(ValueAnimator.areAnimatorsEnabled()) }
    DisposableEffect(context) {
        // Observer callbacks are delivered on the main thread, where Compose state is written.
        val handler = Handler(Looper.getMainLooper())
        val observer = MotionSettingObserver(enabled, handler)
        // Watches only the animator duration scale URI itself, not its descendants.
        context.contentResolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
            false,
            observer,
        )
        MotionSettingDisposable(context, observer)
    }
    return enabled.value
}

@Composable
fun TapRecordingHint() {
    val context = LocalContext.current
    val preferences = remember {
        context.getSharedPreferences("speaking_ui", Context.MODE_PRIVATE)
    }
    // Read once per composition, so the hint stays visible in this composition even after the flag
    // is written.
    val showHint = remember {
        !preferences.getBoolean("tap_recording_hint_seen", false)
    }
    if (showHint) {
        SpeakText("点一下开始，说完再点一下发送", 14, Tp.soft)
        // Runs after a successful composition; apply() writes asynchronously, and later
        // compositions no longer show the hint.
        SideEffect {
            preferences.edit().putBoolean("tap_recording_hint_seen", true).apply()
        }
    }
}
