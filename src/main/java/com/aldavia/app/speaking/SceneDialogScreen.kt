package com.aldavia.app.speaking

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleStartEffect
import com.aldavia.app.LocalAppServices
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpButton
import com.aldavia.designsystem.TpCard
import com.aldavia.designsystem.TpSpace
import com.aldavia.domain.SceneWarmup
import com.aldavia.domain.ScenePhrase

// Screen for a single speaking dialog: it switches between the intro, warmup, live,
// review and correction pages and drives the conversation and its effects.
@Composable
fun SceneDialogScreen(dialogId: String, onBack: () -> Unit, onMissing: ((String?) -> Unit)? = null) {
    val services = LocalAppServices.current
    // Without a speaking model, nothing is rendered.
    val model = services.speaking ?: return
    ObserveSpeaking(model)
    val sceneId = remember(dialogId) {
        model.catalog?.scenes?.firstOrNull { scene -> scene.dialogs.any { it.id == dialogId } }?.id
    }
    // Looked up on every recomposition, so a catalog update is picked up.
    val dialog = model.catalog?.scenes?.flatMap { it.dialogs }?.firstOrNull { it.id == dialogId }
    if (dialog == null) {
        // Waits until the catalog has loaded before reporting the dialog as missing; while
        // loading, nothing is shown.
        LaunchedEffect(model.loaded, dialogId) {
            // Without onMissing, a missing dialog just goes back; sceneId may be null.
            if (model.loaded) (onMissing ?: { onBack() })(sceneId)
        }
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var page by remember { mutableStateOf("intro") }
    var playKey by remember { mutableIntStateOf(0) }
    // Bumping playKey rebuilds the assessor, playback and conversation from scratch, so a retry
    // starts with no state from the previous run.
    val assessor = remember(playKey) { accountAssessor(context, services) }
    val playback = remember(playKey) {
        SpeakingPlayback(
            context = context,
            api = model.api,
            scope = scope,
            onAudioLimit = { model.quota(it) },
            onFailure = { model.failure(it) }
        )
    }
    val conversation = remember(playKey) {
        SceneConversation(
            dialog = dialog,
            model = model,
            scope = scope,
            assess = { audio, groundTruth -> assessor.sentence(audio, groundTruth) },
            telemetry = { name, props -> services.telemetry?.event(name, props) },
            playback = playback
        )
    }
    // The review-visible flag follows the page and is cleared when the screen leaves composition.
    LaunchedEffect(page) { services.setSceneReviewVisible(page == "review") }
    DisposableEffect(Unit) { onDispose { services.setSceneReviewVisible(false) } }
    var warmups by remember { mutableStateOf(emptyList<SceneWarmup>()) }
    LaunchedEffect(dialogId) { model.open(dialogId); services.telemetry?.event("scene_open") }
    // Moves to review only when reviewing turns true; the page change does not reset it.
    LaunchedEffect(conversation.reviewing) { if (conversation.reviewing) page = "review" }
    // Keyed on playback, so audio and speech stop when the app leaves the foreground and also when
    // a retry swaps in a new playback.
    LifecycleStartEffect(playback) {
        onStopOrDispose {
            playback.stop()
            services.stopSpeech()
        }
    }
    // Keyed on conversation, so when playKey changes, onDispose closes the previous conversation
    // and assessor it captured before the new ones are used.
    DisposableEffect(conversation) {
        onDispose {
            conversation.close()
            assessor.close()
        }
    }

    // Back from any inner page returns to the intro; only the intro leaves the screen.
    BackHandler {
        if (page == "intro") onBack() else page = "intro"
    }

    // Starts the live conversation from the intro page.
    fun start() {
        // Stops any speech still playing so it does not overlap the conversation's first turn.
        services.stopSpeech()
        conversation.start()
        page = "live"
    }

    when (page) {
        "review" -> SceneReview(
            conversation = conversation,
            model = model,
            onBack = onBack,
            onRetry = {
                conversation.close()
                playKey += 1
                page = "intro"
            },
            onPractice = { lines ->
                playback.stop()
                services.stopSpeech()
                warmups = lines.map {
                    // Each correction drill reuses the suggested better line for both phrases,
                    // with an empty second field.
                    SceneWarmup("再练这一句", ScenePhrase(it.better, ""), ScenePhrase(it.better, ""))
                }
                page = "correction"
            }
        )

        "live" -> SceneLive(conversation, model, onBack)

        "warmup", "correction" -> WarmupScreen(
            warmup = if (page == "warmup") dialog.warmup else warmups,
            model = model,
            sceneId = dialog.id,
            correction = page == "correction",
            onBack = onBack,
            onDone = {
                if (page == "correction") page = "review" else start()
            }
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
            TpCard(background = Tp.brandSoft) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(TpSpace.compact),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    PartnerAvatar(
                        gender = dialog.role.voice,
                        label = dialog.role.name,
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
            val percent = model.percent
            // Both start buttons stay disabled while percent is 0.
            val firstDone = percent != 0
            SceneButton("开始对话", enabled = firstDone, onClick = ::start)
            TpButton(
                label = "先热身 · 跟练 ${dialog.warmup.size} 句",
                onClick = { page = "warmup" },
                enabled = firstDone,
                outline = true
            )
            SpeakText("想先练练嘴，可以先热身，约 2 分钟", size = 15, color = Tp.soft)
        }
    }
}
