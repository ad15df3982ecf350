/*
 * Shows the generated poster for one diary entry and wires up its actions. A `PosterModel`,
 * remembered per entry id, is generated in an effect keyed on `retryKey`, and a finished poster is
 * written back through `services.savePoster`. Tapping a poster text speaks it with an accent and a
 * speed that persist in SharedPreferences. Gallery or share export starts by setting `exporting`,
 * which composes `PosterExport`; its success and failure callbacks reset that state. Several busy
 * flags decide whether the bottom action row is enabled.
 */
package com.aldavia.app.poster

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleStartEffect
import com.aldavia.app.Confetti
import com.aldavia.app.LocalAppServices
import com.aldavia.app.speaking.SpeakingDialog
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpButton
import com.aldavia.designsystem.TpHeader
import com.aldavia.designsystem.TpIconButton
import com.aldavia.designsystem.TpIcons
import com.aldavia.designsystem.TpSegments
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpText
import com.aldavia.domain.Accent
import com.aldavia.domain.DiaryEntry
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Both keys live in the `POSTER_PREFS` file: speed is stored as `Double.toString()` and accent as
 * the string "us" or "uk".
 */
private const val SPEED_KEY = "speed"
private const val ACCENT_KEY = "accent"
private const val POSTER_PREFS = "poster_ui"

@Composable
fun PosterScreen(
    entry: DiaryEntry,
    photo: ImageBitmap?,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    onHome: () -> Unit
) {
    val services = LocalAppServices.current
    LaunchedEffect(entry.id) { services.telemetry?.event("poster_open", screen = "poster") }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The model is keyed on the entry id, so a different entry gets a fresh model seeded from that
    // entry's poster and `services.photoAttempts`.
    val model = remember(entry.id) { PosterModel(entry.poster, services.photoAttempts) }
    // Keyed on the phase, this logs the error once each time the phase changes into `Failed`, not
    // on every recomposition.
    LaunchedEffect(model.phase) {
        if (model.phase is PosterModel.Phase.Failed) services.telemetry?.error(model.lastError)
    }
    // The services' stored copy of the entry wins over the passed-in one, so later saves are
    // reflected here.
    val current = services.entry(entry.id) ?: entry
    // A saved poster is already counted in `savedPosterCount`; an unsaved one would be the next.
    // With 3 saved and this entry unsaved, the number is 4; if this entry is saved, it is 3.
    val posterNumber = services.savedPosterCount + if (current.savedPoster) 0 else 1
    var loadedPhoto by remember(entry.id) { mutableStateOf(photo) }
    // Loading is only pending when no photo was passed in; the photo effect below clears it.
    var photoLoading by remember(entry.id) { mutableStateOf(photo == null) }
    var entered by remember { mutableStateOf(false) }
    val doubleTapTimeout = LocalViewConfiguration.current.doubleTapTimeoutMillis
    // Until the double-tap timeout has passed, `entered` stays false, which keeps both
    // `interactionReady` and `writeReady` false.
    LaunchedEffect(Unit) { delay(doubleTapTimeout); entered = true }
    var shareSheet by remember { mutableStateOf(false) }
    var shareTarget by remember { mutableStateOf(PosterShareTarget.XIAOHONGSHU) }
    var exporting by remember { mutableStateOf<ExportDestination?>(null) }
    var requestingStorage by remember { mutableStateOf(false) }
    // The result clears `requestingStorage` in either case; a grant starts the gallery export, a
    // denial only shows a toast.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        services.telemetry?.permissionResult(
            context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            "photos",
            granted
        )
        requestingStorage = false
        if (granted) exporting = ExportDestination.GALLERY
        else services.setToast("未允许存储权限，海报没有保存到相册")
    }
    // The `State` object itself is kept so that `savePosterEntry` can reset it from its coroutine,
    // while `saving` reads and writes the same state.
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    var persisting by remember { mutableStateOf(false) }
    // Incrementing this restarts the generation effect, which is keyed on it.
    var retryKey by remember { mutableIntStateOf(0) }
    // Serves as a request counter: every new speech and every accent change increments it, and
    // only the job holding the latest value may clear `playing`.
    var speechRequest by remember { mutableIntStateOf(0) }
    var playing by remember { mutableStateOf<String?>(null) }
    val preferences = remember { context.getSharedPreferences(POSTER_PREFS, Context.MODE_PRIVATE) }
    var accent by remember {
        // Any stored value other than "us", including none, gives the UK accent.
        mutableStateOf(if (preferences.getString(ACCENT_KEY, null) == "us") Accent.US else Accent.UK)
    }
    // A stored speed is used only if it parses as a Double and is one of `POSTER_SPEEDS`;
    // otherwise playback starts at 1.0.
    var speed by remember { mutableStateOf(preferences.getString(SPEED_KEY, null)?.toDoubleOrNull()?.takeIf { it in POSTER_SPEEDS } ?: 1.0) }
    // Holds the long-pressed text and its on-screen bounds; null means the speed menu is closed.
    var speedMenu by remember { mutableStateOf<Pair<String, Rect>?>(null) }
    var speechJob by remember { mutableStateOf<Job?>(null) }

    // Stops the previous job and engine before marking the new text. Example: speak A (request 1),
    // then B (request 2); when A's job ends, its finally block sees 1 ≠ 2 and leaves `playing` as
    // B.
    fun speak(text: String) {
        speechRequest += 1
        val request = speechRequest
        speechJob?.cancel()
        services.stopSpeech()
        playing = text
        speechJob = scope.launch {
            try {
                services.speak(text, accent = accent, speed = speed)
            } finally {
                // Only the newest request may clear the playing marker.
                if (request == speechRequest) playing = null
            }
        }
    }

    // Closes the menu, writes the speed only when it changed, and always replays the text, so
    // picking the current speed just repeats it.
    fun selectSpeed(text: String, selected: Double) {
        speedMenu = null
        if (selected != speed) {
            speed = selected
            preferences.edit().putString(SPEED_KEY, selected.toString()).apply()
        }
        speak(text)
    }

    // Re-selecting the current accent does nothing. Otherwise, bumping the counter means the
    // cancelled job's finally block will not touch `playing`, which is cleared here directly.
    fun selectAccent(selected: Accent) {
        if (selected == accent) return
        accent = selected
        preferences.edit().putString(ACCENT_KEY, if (selected == Accent.US) "us" else "uk").apply()
        speechRequest += 1
        speechJob?.cancel()
        services.stopSpeech()
        playing = null
    }

    // When the screen stops or leaves composition, the menu closes and speech is cancelled. The
    // cancelled job's request still matches, so its finally block also clears `playing`.
    LifecycleStartEffect(Unit) {
        onStopOrDispose {
            speedMenu = null
            speechJob?.cancel()
            speechJob = null
            services.stopSpeech()
            playing = null
        }
    }
    // Loads the photo only if none was given. The finally block clears `photoLoading` even when
    // the load throws or is cancelled, so export buttons cannot stay disabled forever.
    LaunchedEffect(entry.id) {
        try {
            if (loadedPhoto == null) {
                loadedPhoto = services.photos.image(entry.id, 1600)?.asImageBitmap()
            }
        } finally {
            photoLoading = false
        }
    }
    // Runs generation only while the phase is `Generating`, so a completed or failed model is not
    // regenerated on recomposition. A retry bumps `retryKey` to run it again.
    LaunchedEffect(entry.id, retryKey) {
        if (model.phase != PosterModel.Phase.Generating) return@LaunchedEffect
        model.generate(current, services.api)
        if (model.phase != PosterModel.Phase.Done) return@LaunchedEffect
        persisting = true
        try {
            // The entry is read again after generation, since it may have changed meanwhile. The
            // poster is copied onto that latest version, and a failed save leaves the poster on
            // screen with a toast.
            val stored = services.entry(entry.id) ?: current
            if (!services.savePoster(stored.copy(poster = model.poster))) {
                services.telemetry?.error()
                services.setToast("海报暂未存好，请再点存进手账本")
            }
        } finally {
            persisting = false
        }
    }
    // The spring has damping 0.75, below critical, so `reveal` can briefly overshoot 1.
    val reveal by animateFloatAsState(
        targetValue = if (model.revealed) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.75f, stiffness = 39.48f),
        label = "posterReveal"
    )
    // Actions enable only after the double-tap timeout and stay off while an export,
    // a permission request or a save is in progress.
    val interactionReady = entered && exporting == null && !requestingStorage && !saving && !persisting
    // Writing also needs a finished poster and a finished photo load, because export and saving
    // use both.
    val writeReady = entered && model.phase == PosterModel.Phase.Done && exporting == null &&
        !requestingStorage && !saving && !persisting && !photoLoading
    Box(
        Modifier.fillMaxSize().background(PosterStyle.screen).safeDrawingPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        speedMenu?.let { (text, bounds) ->
            PosterSpeedMenu(
                bounds,
                speed,
                { selected -> selectSpeed(text, selected) },
                { speedMenu = null }
            )
        }
        Column(Modifier.fillMaxSize()) {
            TpHeader(
                "今日海报",
                onBack,
                Modifier.padding(horizontal = TpSpace.page),
                trailing = {
                    TpSegments(
                        labels = listOf("美音", "英音"),
                        selected = if (accent == Accent.US) 0 else 1,
                        onSelect = { index ->
                            selectAccent(if (index == 0) Accent.US else Accent.UK)
                        },
                        modifier = Modifier.width(IntrinsicSize.Max).widthIn(min = 132.dp),
                        tags = listOf("poster-accent-us", "poster-accent-uk")
                    )
                }
            )
            // The weight gives the scrolling poster all the height left between the header and the
            // action row.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(bottom = 16.dp)) {
                Spacer(Modifier.height(8.dp))
                PosterView(
                    model.poster,
                    loadedPhoto,
                    current.createdAt,
                    posterNumber,
                    Modifier
                        .padding(horizontal = 12.dp)
                        .shadow(
                            15.dp,
                            ambientColor = PosterStyle.ink.copy(alpha = 0.18f),
                            spotColor = PosterStyle.ink.copy(alpha = 0.18f)
                        )
                        .blur(((1f - reveal).coerceIn(0f, 1f) * 14f).dp)
                        .graphicsLayer {
                            // Scale runs from 0.94 to 1.0 and alpha from 0.4 to 1.0 as reveal goes
                            // from 0 to 1; overshoot can push the scale slightly above 1.
                            scaleX = reveal * 0.06f + 0.94f
                            scaleY = scaleX
                            alpha = reveal * 0.6f + 0.4f
                        },
                    playing,
                    ::speak,
                    onLongPress = { text, bounds -> speedMenu = text to bounds },
                    menuFor = speedMenu?.first
                )
                Column(Modifier.fillMaxWidth().padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // While generating, an already revealed poster shows the completing message
                    // instead of the generating one.
                    when (val phase = model.phase) {
                        PosterModel.Phase.Generating -> Status(if (model.revealed) "正在补全海报…" else "正在生成海报…")
                        is PosterModel.Phase.Failed -> {
                            Status(phase.message)
                            // The button appears only when the model allows another attempt;
                            // `retry()` must come before the key bump so that the effect sees the
                            // `Generating` phase.
                            if (model.canRetry) PosterButton("再试一次", false, true, Modifier) {
                                model.retry()
                                retryKey += 1
                            }
                        }
                        PosterModel.Phase.Done -> Unit
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth().testTag("poster-actions").background(PosterStyle.screen.copy(alpha = 0.94f)).padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TpIconButton(
                    TpIcons.download,
                    if (exporting == ExportDestination.GALLERY) "正在保存…" else "保存到相册",
                    {
                        // Only on API 28 and lower does a gallery save check
                        // WRITE_EXTERNAL_STORAGE; newer versions go straight to export.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            requestingStorage = true
                            services.telemetry?.permissionRequest(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            permission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        } else {
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) services.telemetry?.permissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            exporting = ExportDestination.GALLERY
                        }
                    },
                    Modifier.size(TpSpace.touch),
                    enabled = writeReady
                )
                TpIconButton(
                    TpIcons.share,
                    if (exporting == ExportDestination.SHARE) "正在导出…" else "分享",
                    { shareSheet = true },
                    Modifier.size(TpSpace.touch),
                    enabled = writeReady
                )
                // Going home needs only `interactionReady`, so it works before the poster is
                // finished or the photo has loaded.
                PosterButton("回到今日", false, interactionReady, Modifier.weight(1f), onHome)
                PosterButton(
                    if (saving) "正在保存…" else "存进手账本",
                    primary = true,
                    enabled = writeReady,
                    modifier = Modifier.weight(1f)
                ) {
                    // The entry is stored with savedPoster set; onSaved runs only when the save
                    // succeeded, a failure adds a toast.
                    saving = true
                    // The button passes `savingState` so that `savePosterEntry` can clear the flag
                    // when it finishes.
                    scope.launch { savePosterEntry(services, entry, model, onSaved, savingState) }
                }
            }
        }
        if (shareSheet) {
            SpeakingDialog({ shareSheet = false }, true) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(Tp.bg, RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(22.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    BasicText("分享", style = TpText.cardTitle)
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        PosterShareTarget.entries.forEach { target ->
                            TpButton(
                                target.label,
                                { shareTarget = target; shareSheet = false; exporting = ExportDestination.SHARE },
                                Modifier.weight(1f),
                                secondary = true
                            )
                        }
                    }
                }
            }
        }
        // Confetti plays only for a revealed poster whose entry did not arrive with a complete
        // poster. It adds the emoji of the first two vocabulary items to the fixed three.
        if (model.revealed && entry.poster?.isComplete != true) Confetti(listOf("🎉", "✨", "⭐️") + model.poster.vocab.take(2).map { it.emoji })
        // `PosterExport` is composed only while a destination is set. It receives a success
        // callback with the image bytes, a failure callback, and a flag that is true only for a
        // WeChat share.
        exporting?.let { destination ->
            PosterExport(
                current,
                model.poster,
                loadedPhoto,
                posterNumber,
                { bytes ->
                    when (destination) {
                        ExportDestination.GALLERY -> {
                            context.contentResolver.savePosterToGallery(bytes)
                            services.telemetry?.event("poster_save")
                            services.setToast("已保存到系统相册")
                        }
                        ExportDestination.SHARE -> {
                            // `sharePoster` reports false when it could not share, which is shown
                            // as "not installed" with the target's label. The lambda logs the
                            // share together with its channel.
                            val shared = sharePoster(context, bytes, shareTarget) {
                                services.telemetry?.event(
                                    "poster_share",
                                    buildJsonObject { put("channel", JsonPrimitive(shareTarget.channel)) },
                                    "poster"
                                )
                            }
                            if (!shared) services.setToast("没有安装" + shareTarget.label)
                        }
                    }
                    // Clearing the destination removes `PosterExport` from composition and
                    // re-enables the action row.
                    exporting = null
                },
                {
                    // A failure clears `exporting` too, so the user can try again right away.
                    services.telemetry?.error()
                    exporting = null
                    services.setToast(if (destination == ExportDestination.GALLERY) "相册保存失败，再试一次" else "海报导出失败，再试一次")
                },
                destination == ExportDestination.SHARE && shareTarget == PosterShareTarget.WECHAT
            )
        }
    }
}

/**
 * Tells the shared export callbacks whether the bytes go to the gallery or to a share target.
 */
private enum class ExportDestination { GALLERY, SHARE }

@Composable
private fun Status(text: String) { BasicText(text, style = TextStyle(color = PosterStyle.soft, fontSize = 12.sp)) }

@Composable
private fun PosterButton(text: String, primary: Boolean, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // `primary` is passed negated as `TpButton`'s secondary flag, so a primary poster button is a
    // non-secondary `TpButton`.
    TpButton(text, onClick, modifier, enabled, !primary, 8.dp)
}
