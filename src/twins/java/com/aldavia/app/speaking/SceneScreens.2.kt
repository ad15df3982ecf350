/*
 * Registers a lifecycle observer for a speaking model so that a scene screen reloads the model's
 * checked-days snapshot each time it reaches the started state. The observer lives inside a
 * DisposableEffect, so it is added on entering composition and removed on leaving it or when any
 * effect key changes.
 */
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

// Out of the build: a second ObserveSpeaking from another program (era foreground, checked-days
// snapshot), clashing with SceneScreens.kt's; SpeakingHome moved to SceneScreens.kt.
@Composable
fun ObserveSpeaking(model: SpeakingModel, foregroundForEra: Boolean = true, isSceneScreen: Boolean = false) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // This scope is tied to the composition, so a reload launched from it is cancelled once the
    // composable leaves.
    val scope = rememberCoroutineScope()
    // A change to any listed key disposes the old observer and registers a new one, so the
    // callback never keeps a stale model, owner or flag.
    DisposableEffect(
        model,
        lifecycleOwner,
        isSceneScreen,
        foregroundForEra,
        scope,
    ) {
        val observer = LifecycleEventObserver { _, e ->
            // 场景页回到前台（ON_START）时重读签到快照
            if (isSceneScreen && e == Lifecycle.Event.ON_START) {
                // Each ON_START launches its own coroutine, so quick stop and start cycles can
                // leave several reloads running at once.
                scope.launch { model.reloadCheckedDaysSnapshot() }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The same observer instance is removed, so the lifecycle stops holding this model once
        // the effect ends.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}
