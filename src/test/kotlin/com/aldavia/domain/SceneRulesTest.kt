/*
 * Exercises SceneRules on SpeakingScene and SpeakingCatalog data built with the dialog helper.
 * Covered are the newness window, unseen dialogs of a category, the recommended dialog and how
 * task flags merge. StarRule's star count is checked last.
 */
package com.aldavia.domain

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SceneRulesTest {
    /**
     * Builds a SceneDialog whose id doubles as its title. Only the level and publication date vary
     * between tests.
     */
    private fun dialog(id: String, level: String = "basic", published: String = "2026-11-01") = SceneDialog(
        id, id, "g", level, 5, published, SceneRole("Sam", "waiter", "kind", "emily"), "", emptyList(),
        ScenePhrase("Hi", "你好"), emptyList(),
    )

    @Test fun aDialogIsNewForSevenDaysUntilOpened() {
        val d = dialog("d1", published = "2026-11-01")
        // Six days after publication the dialog is still new.
        assertTrue(SceneRules.isNew(d, LocalDate.parse("2026-11-07"), emptySet()))
        // Seven days after publication, or a day before it, the dialog is not new.
        assertFalse(SceneRules.isNew(d, LocalDate.parse("2026-11-08"), emptySet()))
        assertFalse(SceneRules.isNew(d, LocalDate.parse("2026-10-31"), emptySet()))
        // An id in the opened set is not new, even inside the window.
        assertFalse(SceneRules.isNew(d, LocalDate.parse("2026-11-02"), setOf("d1")))
        val catalog = SpeakingCatalog("1", listOf(SpeakingCategory("food", "吃")), emptyMap(), listOf(
            SpeakingScene("s1", "food", "Cafe", "#fff", emptyList(), listOf(d, dialog("old", published = "2026-01-01"))),
            SpeakingScene("s2", "travel", "Air", "#fff", emptyList(), listOf(dialog("t1"))),
        ))
        // Only the recent, unopened food dialog counts. "old" is outside the window and t1 belongs
        // to another category.
        assertEquals(setOf("d1"), SceneRules.unseenCategoryDialogs(catalog, "food", LocalDate.parse("2026-11-03"), emptySet()))
        // The category "all" yields an empty set rather than every category's dialogs.
        assertEquals(emptySet<String>(), SceneRules.unseenCategoryDialogs(catalog, "all", LocalDate.parse("2026-11-03"), emptySet()))
    }

    @Test fun recommendationPrefersTheFirstUnfinishedBasicDialog() {
        val scene = SpeakingScene("s", "food", "Cafe", "#fff", emptyList(),
            listOf(dialog("a", "daily"), dialog("b"), dialog("c")))
        // The first basic dialog wins, even though a daily one comes before it.
        assertEquals("b", SceneRules.recommended(scene, emptyMap())?.id)
        assertEquals("c", SceneRules.recommended(scene, mapOf("b" to DialogProgress(completed = true)))?.id)
        val allBasicDone = mapOf("b" to DialogProgress(completed = true), "c" to DialogProgress(completed = true))
        // Once every basic dialog is completed, the first remaining dialog, the daily one, is
        // chosen.
        assertEquals("a", SceneRules.recommended(scene, allBasicDone)?.id)
    }

    @Test fun taskFlagsOnlyAccumulateAndStarsNeedAllTasksAndAverage80() {
        // Flags merge with OR at each position, so a true is never cleared.
        assertEquals(listOf(true, true, false), SceneRules.tasks(listOf(true, false, false), listOf(false, true, false)))
        // A new list of a different length is ignored and the old flags are returned unchanged.
        assertEquals(listOf(true, false, false), SceneRules.tasks(listOf(true, false, false), listOf(true, true)))
        // Three tasks with an average of 85 give 3 stars.
        assertEquals(3, StarRule.stars(3, listOf(80, 90)))
        // An average of 79.5, or no scores at all, gives 2 stars.
        assertEquals(2, StarRule.stars(3, listOf(79, 80)))
        assertEquals(2, StarRule.stars(3, emptyList()))
        // Two tasks give 0 stars, even with a score of 100.
        assertEquals(0, StarRule.stars(2, listOf(100)))
    }
}
