package com.aldavia.app.speaking

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.aldavia.app.AppServices
import com.aldavia.app.ArchiveRoute
import com.aldavia.app.R
import com.aldavia.app.RootTab
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpText
import com.aldavia.domain.ProgressData
import com.aldavia.domain.SceneDialog
import com.aldavia.domain.SpeakingCategory
import com.aldavia.domain.SpeakingScene
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Page title followed by the streak chip, which opens the progress archive when tapped.
@Composable
private fun streakChip(data: ProgressData, services: AppServices, flowRowScope: FlowRowScope) {
    BasicText(text = "口语", style = TpText.pageTitle)
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The streak is counted against services.beijingToday, so the day boundary follows that
        // date rather than the device's own date.
        val current = data.streak(services.beijingToday).current
        // A zero streak gets its own prompt instead of showing a count of zero days.
        val text = if (current == 0) "🔥 今天开个头" else "🔥 连续 $current 天"
        // clickable comes before background and padding, so the whole padded pill is the tap
        // target, not just the text.
        SpeakText(
            text = text,
            size = 13,
            color = Tp.ink,
            modifier = Modifier
                .clickable {
                    services.navigation.push(RootTab.SPEAKING, ArchiveRoute.Progress)
                }
                .background(Tp.brandSoft, CircleShape)
                .padding(TpSpace.small)
        )
    }
}

/**
 * The action runs in the caller's scope, so it is cancelled when that scope is.
 */
private fun launchStreakAction(coroutineScope: CoroutineScope, model: SpeakingModel) {
    coroutineScope.launch {
        speakingHomeStreakAction(model)
    }
}

private fun launchCategoryAction(coroutineScope: CoroutineScope, model: SpeakingModel, category: SpeakingCategory) {
    coroutineScope.launch {
        speakingHomeCategoryAction(model, category)
    }
}

private fun onDialogSelected(onSelectDialog: (String) -> Unit, dialog: SceneDialog) {
    onSelectDialog(dialog.id)
}

private fun onDialogPicked(onSelectDialog: (String) -> Unit, dialog: SceneDialog) {
    onSelectDialog(dialog.id)
}

private fun launchSecondCategoryAction(coroutineScope: CoroutineScope, model: SpeakingModel, category: SpeakingCategory) {
    coroutineScope.launch {
        speakingHomeSecondCategoryAction(model, category)
    }
}

private fun onSceneSelected(onSelectScene: (String) -> Unit, scene: SpeakingScene) {
    onSelectScene(scene.id)
}

/**
 * Only these scene ids have a cover drawable; any other id, including an empty one, gives null, so
 * callers must handle a missing cover.
 */
fun speakingSceneCover(id: String): Int? {
    return when (id) {
        "airport" -> R.drawable.a8f4_cover_airport_1
        "cafe" -> R.drawable.a8f4_cover_cafe_2
        "hotel" -> R.drawable.a8f4_speaking_hotel
        "clinic" -> R.drawable.a8f4_speaking_clinic
        "standup" -> R.drawable.a8f4_speaking_standup
        "bank" -> R.drawable.a8f4_speaking_bank
        "restaurant" -> R.drawable.a8f4_cover_others_2
        "trade" -> R.drawable.a8f4_speaking_trade
        "neighbors" -> R.drawable.a8f4_speaking_neighbors
        "gym" -> R.drawable.a8f4_cover_gym_1
        else -> null
    }
}
