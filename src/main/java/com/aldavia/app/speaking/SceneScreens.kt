package com.aldavia.app.speaking

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.aldavia.app.LocalAppServices
import com.aldavia.designsystem.Tp
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun SceneButton(text: String, enabled: Boolean = true, secondary: Boolean = false, onClick: () -> Unit) {
    com.aldavia.designsystem.TpButton(text, onClick, enabled = enabled, secondary = secondary)
}

@Composable
fun SceneCard(color: Color = Tp.card, content: @Composable ColumnScope.() -> Unit) {
    com.aldavia.designsystem.TpCard(color = color, content = content)
}

@Composable
fun SceneTitle(title: String, onBack: () -> Unit) {
    com.aldavia.designsystem.TpHeader(title, onBack = onBack)
}

@Composable
fun ObserveSpeaking(model: SpeakingModel, includeQuota: Boolean = true, allowNetwork: Boolean = true) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val services = LocalAppServices.current
    // Keyed on percent, so this fires each time percent changes to 0, including first composition;
    // nothing is sent without telemetry.
    LaunchedEffect(model.percent) { if (model.percent == 0) services.telemetry?.event("quota_empty") }
    // Refetches whenever the model or either flag changes.
    LaunchedEffect(model, includeQuota, allowNetwork) { model.refresh(includeQuota, allowNetwork) }
    DisposableEffect(lifecycleOwner, model) {
        observeSpeakingEffect(lifecycleOwner, includeQuota, scope, model, this)
    }
    // Refreshes the quota once the reset time has passed, then retries every minute until the reset time changes.
    LaunchedEffect(model.resetsAt) {
        if (!includeQuota) return@LaunchedEffect
        val resetsAt = model.resetsAt ?: return@LaunchedEffect
        // A reset already past, or under a second away, still waits one second, so a reset 200 ms
        // ahead waits 1000 ms.
        val delayMillis = java.time.Duration.between(model.clock.instant(), resetsAt).toMillis().coerceAtLeast(1000)
        delay(delayMillis)
        if (!isActive) return@LaunchedEffect
        model.refreshQuota()
        while (true) {
            // A new reset time also restarts this effect through its key, so this loop ends and
            // the new run takes over.
            if (model.resetsAt != resetsAt) return@LaunchedEffect
            delay(60_000)
            if (!isActive) return@LaunchedEffect
            model.refreshQuota()
        }
    }
}
