/*
 * Gives 0 stars unless all 3 tasks are done; then gives 3 stars for an average score of at least
 * 80, and 2 stars below that or with no scores.
 */
package com.aldavia.domain

object StarRule {
    fun stars(tasksDone: Int, scores: List<Int>): Int {
        require(tasksDone in 0..3)
        if (tasksDone != 3) return 0
        return if (scores.isEmpty() || scores.average() < 80) 2 else 3
    }

    /**
     * Skips the 0..3 check and truncates the average, so 82.5 shows as 82.
     */
    fun reason(tasksDone: Int, scores: List<Int>): String =
        if (tasksDone < 3) "完成了 $tasksDone/3 件事"
        else if (scores.isEmpty()) "这次没有可评分的英文句子"
        else "完成 3/3 件事 · 平均发音 ${scores.average().toInt()} 分"
}
