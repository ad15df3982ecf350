/*
 * Decides which speaking dialogs count as new, which dialog to suggest first, and how task
 * checkmarks merge. Only isNew derives newness and unseenCategoryDialogs reuses it; the other
 * functions read just the catalog, progress map or lists passed in.
 */
package com.aldavia.domain

import java.time.LocalDate
import java.time.temporal.ChronoUnit

object SceneRules {
    fun unseenCategoryDialogs(
        catalog: SpeakingCatalog,
        category: String,
        today: LocalDate,
        seen: Set<String>,
    ): Set<String> =
        if (category == "all") {
            emptySet()
        } else {
            catalog.scenes
                .filter { it.category == category }
                .flatMap { it.dialogs }
                .filter { isNew(it, today, seen) }
                .map { it.id }
                .toSet()
        }

    /** С чего начать: первый непройденный диалог, начиная с базового уровня. */
    fun recommended(
        scene: SpeakingScene,
        progress: Map<String, DialogProgress>,
    ): SceneDialog? =
        scene.dialogs.firstOrNull { it.level == "basic" && progress[it.id]?.completed != true }
            ?: scene.dialogs.firstOrNull { progress[it.id]?.completed != true }
            ?: scene.dialogs.firstOrNull()

    /** Диалог для новичка: первый базовый диалог в порядке каталога. */
    fun newcomer(catalog: SpeakingCatalog): SceneDialog? =
        catalog.categories.asSequence()
            .flatMap { category -> catalog.scenes.filter { it.category == category.id }.asSequence() }
            .flatMap { it.dialogs.asSequence() }
            .firstOrNull { it.level == "basic" }

    /**
     * A dialog is new from day 0 through day 6 after publishedAt unless it is already opened:
     * published three days ago gives 3, so it is new; seven days ago gives 7, so it is not; a
     * future date gives a negative count, so it is not new either.
     */
    fun isNew(
        dialog: SceneDialog,
        today: LocalDate,
        opened: Set<String>,
    ): Boolean {
        if (dialog.id in opened) return false
        // publishedAt must be ISO yyyy-MM-dd text, otherwise parsing throws
        // DateTimeParseException.
        val publishedAt = LocalDate.parse(dialog.publishedAt)
        val days = ChronoUnit.DAYS.between(publishedAt, today)
        return days in 0 until NEW_DIALOG_DAYS
    }

    /**
     * Сборные задания копятся: галочка не снимается никогда,
     * а входящие выполненные дополняют текущие. Сверка — по всем трём заданиям.
     */
    fun tasks(
        previous: List<Boolean>,
        incoming: List<Boolean>,
    ): List<Boolean> {
        // An update of the wrong size is ignored; otherwise each slot is ORed, so [true, false,
        // false] and [false, true, false] give [true, true, false].
        if (incoming.size != 3) return previous
        return previous.mapIndexed { index, wasDone -> wasDone || incoming[index] }
    }

    private const val NEW_DIALOG_DAYS = 7L
}
