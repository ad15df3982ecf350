package com.aldavia.app.photo

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.aldavia.app.AppServices
import com.aldavia.app.ArchiveRoute
import com.aldavia.app.speaking.ActionText
import com.aldavia.domain.DiaryEntry
import com.aldavia.domain.PhotoGroup
import com.aldavia.domain.PhotoStage
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Applies the change in memory right away and persists it in the background.
private fun updateEntry(services: AppServices, scope: CoroutineScope, updated: DiaryEntry) {
    // The in-memory copy is updated first so the UI reflects the change before saving finishes.
    services.put(updated)
    scope.launch {
        services.save(updated)
    }
}

// An entry that can no longer be generated is completed and opened as a poster.
private fun pinHero(
    entry: DiaryEntry,
    services: AppServices,
    label: String,
    navigate: (ArchiveRoute) -> Unit,
    scope: CoroutineScope,
) {
    // Read once so the stage change and the navigation below decide on the same value.
    val allowsGeneration = entry.stage.allowsGeneration
    updateEntry(
        services,
        scope,
        entry.copy(
            stage = if (!allowsGeneration) PhotoStage.COMPLETED else entry.stage,
            updatedAt = Instant.now(),
        ),
    )
    services.toast = "已设为$label ⭐"
    if (!allowsGeneration) {
        navigate(ArchiveRoute.Poster(entry.id))
    }
}

private fun openPoster(
    entry: DiaryEntry,
    navigate: (ArchiveRoute) -> Unit,
    services: AppServices,
    scope: CoroutineScope,
) {
    // Unlike pinning, this completes the entry without touching updatedAt.
    if (!entry.stage.allowsGeneration) {
        updateEntry(services, scope, entry.copy(stage = PhotoStage.COMPLETED))
    }
    navigate(ArchiveRoute.Poster(entry.id))
}

// Selects another photo of the group, or leaves the view when none is left, then deletes the entry.
private fun deleteEntry(
    group: PhotoGroup,
    onBack: () -> Unit,
    scope: CoroutineScope,
    entry: DiaryEntry,
    selectedId: MutableState<String>,
    services: AppServices,
) {
    // The entry being deleted is still in the group, so it is skipped; the selection moves before
    // the delete so the view never shows a removed entry.
    val next = group.entries.firstOrNull { it.id != entry.id }
    if (next != null) {
        selectedId.value = next.id.toString()
    } else {
        onBack()
    }
    scope.launch {
        services.delete(entry.id)
        // Shown only after the delete returns; if it throws, no toast appears.
        services.toast = "已删除这张照片"
    }
}

private fun openCoach(navigate: (ArchiveRoute) -> Unit, entry: DiaryEntry) {
    navigate(ArchiveRoute.Coach(entry.id))
}

@Composable
private fun HeroMenuContent(
    isHero: Boolean,
    label: String,
    entry: DiaryEntry,
    services: AppServices,
    scope: CoroutineScope,
    navigate: (ArchiveRoute) -> Unit,
    showHeroMenu: MutableState<Boolean>,
    showScenePicker: MutableState<Boolean>,
) {
    HeroControl(
        isHero,
        label,
        !entry.stage.allowsGeneration,
        Modifier.fillMaxWidth(),
    ) {
        // The menu closes first because pinning may navigate away.
        showHeroMenu.value = false
        pinHero(entry, services, label, navigate, scope)
    }
    if (entry.scene != null) {
        ActionText("改场景") {
            showHeroMenu.value = false
            showScenePicker.value = true
        }
    }
}
