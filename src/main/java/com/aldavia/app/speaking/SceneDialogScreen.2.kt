package com.aldavia.app.speaking

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.aldavia.app.AppServices
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpSpace
import com.aldavia.domain.SceneWarmup
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private fun readState(state: MutableState<String>) = state.value

private fun readCount(state: MutableIntState) = state.intValue

private fun readWarmups(state: MutableState<List<SceneWarmup>>) = state.value

/**
 * Dismissing while in "correction" leads back to "review" rather than running the action.
 */
private fun onDismissOrReview(action: () -> Unit, state: MutableState<String>) {
    if (readState(state) == "correction") updateState(state, "review") else action()
}

private fun startConversation(
    model: SpeakingModel,
    services: AppServices,
    conversation: SceneConversation,
    state: MutableState<String>,
) {
    // A percent of zero blocks the start and leaves the state unchanged; any other value, even
    // negative, starts.
    if (model.percent != 0) {
        updateState(state, "live")
        conversation.start()
    } else {
        services.setToast("今天的口语额度用完了，明天 0 点恢复")
    }
}

private fun onWarmupDone(
    services: AppServices,
    state: MutableState<String>,
    model: SpeakingModel,
    conversation: SceneConversation,
    i: Int,
) {
    // In "correction" state a finished warmup only returns to "review", skipping telemetry and the
    // conversation start.
    if (readState(state) == "correction") return updateState(state, "review")
    // With no telemetry the event is skipped, but the conversation still starts.
    services.telemetry?.event("warmup_done", buildJsonObject { put("n", i) })
    startConversation(model, services, conversation, state)
}

@Composable private fun TaskChips(conversation: SceneConversation, showCount: Boolean = true) {
    if (showCount)
        SpeakText(
            "任务 ${conversation.tasks.count { it }}/3",
            16,
        )
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(TpSpace.small),
    ) {
        conversation.dialog.tasks.forEachIndexed { i, task ->
            val done = conversation.tasks[i]
            SpeakText(
                "${if (done) "✓ " else "○ "}${task.short}",
                14,
                if (done) Tp.ok else Tp.soft,
                Modifier.background(
                    if (done) Tp.okSoft else Tp.paper,
                    CircleShape,
                ).padding(TpMeasure.inset),
            )
        }
    }
}
