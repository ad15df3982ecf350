/*
 * Sums per-day counters from the progress data, derives yes-or-no facts such as a strong week or a
 * fully completed scene, and emits each as a Milestone holding a current value and a fixed target,
 * in the order of the calls below.
 */
package com.aldavia.domain

import java.time.LocalDate

/** Builds the list of milestones with their current progress values and targets. */
object MilestoneRules {
    @Suppress("LongParameterList")
    fun evaluate(
        data: ProgressData,
        today: LocalDate,
        mastered: Int,
        dialogs: Map<String, DialogProgress>,
        catalog: SpeakingCatalog?
    ): List<Milestone> {
        val days = data.days.values
        val photos = days.sumOf { it.photos }
        val spoken = days.sumOf { it.spoken }
        // Talk rounds include temporaryTalk as well as talk.
        val talk = days.sumOf { it.talk + it.temporaryTalk }
        val scenes = days.sumOf { it.scenes }
        val streak = data.streak(today).longest
        // Day keys are parsed as ISO dates and grouped by week start; a week passes with at least
        // 5 scores and an average of at least 80, a missing average counting as 0, so 4 scores
        // averaging 95 fail.
        val goodWeek = data.days.keys.map { monday(LocalDate.parse(it)) }.distinct().any { week ->
            data.weekDays(week).sumOf { it.scoreCount } >= 5 && (data.average(week) ?: 0.0) >= 80.0
        }
        // A null catalog, or a scene without dialogs, never counts as complete.
        val fullScene = catalog?.scenes?.any { scene ->
            scene.dialogs.isNotEmpty() && scene.dialogs.all { dialogs[it.id]?.completed == true }
        } ?: false
        val milestones = mutableListOf<Milestone>()

        fun milestone(id: String, label: String, value: Int, target: Int) {
            milestones += Milestone(id, label, value, target)
        }
        milestone("photo-1", "第一张照片", photos, 1)
        milestone("photo-100", "拍满 100 张", photos, 100)
        milestone(
            "coach-1", "第一次说完整",
            days.sumOf { it.coachCount }, 1
        )
        listOf(10, 100).forEach {
            milestone("coach-$it", "说满 $it 句", days.sumOf { day -> day.coachCount }, it)
        }
        milestone("coach-ielts", "第一次挑战雅思 7+", days.sumOf { it.coachIelts }, 1)
        milestone("spoken-1", "第一次开口", spoken, 1)
        listOf(10, 100).forEach {
            milestone("talk-$it", "和 Sam 聊满 $it 轮", talk, it)
        }
        listOf(1, 10).forEach { milestone("scene-$it", "完成 $it 段场景对话", scenes, it) }
        // Boolean facts become 0 or 1 against a target of 1.
        milestone("three-stars", "第一次三星", if (dialogs.values.any { it.bestStars == 3 }) 1 else 0, 1)
        milestone("full-scene", "集齐一个场景的全部对话", if (fullScene) 1 else 0, 1)
        listOf(3, 7, 14, 30, 100).forEach {
            milestone("streak-$it", "连续 $it 天", streak, it)
        }
        listOf(10, 100, 300, 500).forEach { milestone("words-$it", "掌握 $it 词", mastered, it) }
        // With no best result the value is 0.
        milestone("score-90", "第一次单句 90 分", data.best()?.score ?: 0, 90)
        milestone("week-80", "一周发音均分 ≥ 80", if (goodWeek) 1 else 0, 1)
        return milestones
    }
}
