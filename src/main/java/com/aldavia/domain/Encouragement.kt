/*
 * Chooses one encouragement line by comparing this week's activity with earlier weeks, where
 * anything before today's week start counts as past. The checks run in a fixed priority and the
 * first one met wins: best round score, sentences, streak, average, practice, mastered words,
 * coach count, then current streak. If nothing is met, it falls back to the longest streak and
 * then to total sentences.
 */
package com.aldavia.domain

import java.time.LocalDate

/**
 * 温和鼓励语。
 */
object Encouragement {

    fun text(data: ProgressData, today: LocalDate): String {
        if (data.days.isEmpty()) return "欢迎开始！今天先拍一张或聊两句吧"
        val weekStart = monday(today)
        val thisWeek = data.weekDays(weekStart)

        // Keys are ISO date strings, so they are parsed back to dates, and only entries strictly
        // before weekStart count as past.
        fun <T> before(m: Map<String, T>): Map<String, T> =
            m.filterKeys { LocalDate.parse(it) < weekStart }
        val pastDays = before(data.days)
        val pastWeeks = before(data.weeks)

        val pastBestRounds = pastWeeks.values.mapNotNull { it.best?.score }
        val maxPastRound = pastBestRounds.maxOrNull()
        val thisBest = data.weeks[weekStart.toString()]?.best
        val thisSentences = thisWeek.sumOf { it.spoken }

        val byWeek = pastDays.entries.groupBy { monday(LocalDate.parse(it.key)) }
        // The largest weekly spoken total among past weeks, or 0 when there are no past days.
        val maxPastWeekSentences = byWeek.values.map { e -> e.sumOf { it.value.spoken } }.maxOrNull() ?: 0

        // The record messages are tried only if some day this week has a check-in, spoken
        // sentences or practice.
        val active = thisWeek.filter { it.checkedIn || it.spoken > 0 || it.practiceCount > 0 }
        if (active.isNotEmpty()) {
            // This needs a past week with a scored best, so the first week never reports a round
            // record.
            if (thisBest != null && maxPastRound != null && thisBest.score > maxPastRound)
                return "这周最好一句拿到 ${thisBest.score} 分，刷新了个人纪录"
            if (thisSentences > maxPastWeekSentences && maxPastWeekSentences > 0)
                return "这周已经说了 $thisSentences 句，刷新了个人纪录"

            val prevStreakLongest = data.streak(weekStart.minusDays(1)).longest
            val cur = data.streak(today)
            // Compares the longest streak as of the day before this week with the longest as of
            // today, and needs an earlier streak.
            if (cur.longest > prevStreakLongest && prevStreakLongest > 0)
                return "连续 ${cur.longest} 天，刷新了个人纪录"

            val thisAvg = data.average(weekStart)
            val lastAvg = data.average(weekStart.minusWeeks(1))
            // Averages are truncated before comparing, so 82.9 against 82.1 gives no message.
            if (thisAvg != null && lastAvg != null && thisAvg.toInt() > lastAvg.toInt())
                return "这周发音平均分比上周高了 ${thisAvg.toInt() - lastAvg.toInt()} 分"

            val thisPractice = thisWeek.sumOf { it.practiceCount }
            val lastPractice = data.weekDays(weekStart.minusWeeks(1)).sumOf { it.practiceCount }
            if (thisPractice > lastPractice)
                return "这周练了 $thisPractice 次，比上周多 ${thisPractice - lastPractice} 次"

            val mastered = data.meta.masteredDates.values
                .count { monday(LocalDate.parse(it)) == weekStart }
            if (mastered > 0) return "这周新掌握了 $mastered 个词"

            val coached = thisWeek.sumOf { it.coachCount }
            if (coached > 0) return "这周你用自己的话说出了 $coached 句英语"

            if (cur.current > 0) return "已经连续练了 ${cur.current} 天，继续保持"
        }

        // Reached when no day this week is active or no check above matched.
        val longest = data.streak(today).longest
        if (longest > 0) return "你最长连续练过 $longest 天，今天接着来？"
        return "你已经说了 ${data.days.values.sumOf { it.spoken }} 句英语，今天接着来？"
    }
}
