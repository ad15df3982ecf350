package com.aldavia.app.speaking

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.aldavia.app.LocalAppServices
import com.aldavia.app.progress.progressData
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpSpace
import com.aldavia.domain.SceneRules
import java.util.UUID
import kotlinx.coroutines.launch

@Composable
fun ObserveSpeaking(model: SpeakingModel, foregroundForEra: Boolean = true, isSceneScreen: Boolean = false) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Any key change disposes this effect and registers a fresh observer, so the lambda never
    // reads a stale model or isSceneScreen.
    DisposableEffect(
        model,
        lifecycleOwner,
        isSceneScreen,
        foregroundForEra,
        scope,
    ) {
        // addObserver replays events up to the current state, so an already started owner delivers
        // ON_START at once and the snapshot reloads on first composition too.
        val observer = LifecycleEventObserver { _, e ->
            // 场景页回到前台（ON_START）时重读签到快照
            if (isSceneScreen && e == Lifecycle.Event.ON_START) {
                // Runs in the composition's scope, so a pending reload is cancelled once the
                // screen leaves composition.
                scope.launch { model.reloadCheckedDaysSnapshot() }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Without removal, each re-keying would stack observers and trigger duplicate reloads.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}

@Composable
fun SpeakingHome(
    onScene: (String) -> Unit,
    onDialog: (String) -> Unit,
    model: SpeakingModel? = LocalAppServices.current.speaking,
    onTalk: () -> Unit = {},
    onTemporary: () -> Unit = {},
    onCoach: (UUID, Boolean) -> Unit = { _, _ -> },
) {
    if (model == null) { SpeakText("口语功能即将上线"); return }
    // isSceneScreen stays false here, so the home screen never reloads the snapshot.
    ObserveSpeaking(model)
    val s = LocalAppServices.current
    val scope = rememberCoroutineScope()
    val catalog = model.catalog
    val category = model.data.category
    val progress = progressData()
    // 每个场景中今日新开的对话，与所属场景成对
    val newDialogs = (catalog?.scenes ?: emptyList()).flatMap { scene ->
        scene.dialogs.filter { SceneRules.isNew(it, model.today, model.opened) }.map { scene to it }
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Tp.bg).statusBarsPadding().navigationBarsPadding().testTag("speak-home"),
        contentPadding = PaddingValues(
            start = TpSpace.page,
            end = TpSpace.page,
            top = TpSpace.regular,
            bottom = TpSpace.navClearance,
        ),
        verticalArrangement = Arrangement.spacedBy(TpMeasure.cardSmall),
    ) {
        item {
            UnifiedSpeakingContentPicker(
                model = model,
                catalog = catalog,
                category = category,
                progress = progress,
                newDialogs = newDialogs,
                onChip = { if (category != it) scope.launch { model.setCategory(it) } },
                onCoach = onCoach,
                onLessonTalk = onTalk,
                onTemporaryTalk = onTemporary,
                onDialog = onDialog,
                onScene = onScene,
            )
        }
    }
}
