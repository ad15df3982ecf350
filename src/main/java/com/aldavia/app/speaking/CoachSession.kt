package com.aldavia.app.speaking

import com.aldavia.domain.DiaryEntry
import com.aldavia.persistence.CoachPreferences

import java.time.Instant

const val COACH_BRITISH_ASSESSMENT_ACCENT = "en"

// 没有可用照片时轮换使用的日常话题。
val coachTopics = listOf(
    "今天午饭吃了什么？", "最近想吐槽什么？", "今天最开心的一件事是什么？",
    "周末想去哪里玩？", "最近在追什么剧？", "今天早上几点起床的？",
    "最想去哪个国家旅行？", "最近买了什么好东西？", "你最喜欢的一道菜是什么？",
    "今天上班或上学路上看到了什么？", "最近有什么烦心事？", "你平时怎么放松？",
    "最近看了什么好电影？", "你的朋友最近怎么样？", "今天的天气怎么样？",
    "你养过宠物吗？", "最近在学什么新东西？", "你喜欢做饭吗？",
    "下个假期有什么计划？", "今天最累的事情是什么？",
    "你最近的一次运动是什么？", "最近听了什么好听的歌？", "你小时候最喜欢玩什么？",
    "你的工作或学习最近忙吗？", "今天吃到什么好吃的了吗？", "你最想买的东西是什么？",
    "最近有什么让你感动的事？", "你是早起的人还是熬夜的人？", "你最喜欢哪个季节？",
    "如果明天放假，你想做什么？"
)

/**
 * Apostrophes or hyphens inside a word keep it whole, so "don't" counts as one word.
 */
val coachWords = Regex("[A-Za-z]+(?:['’-][A-Za-z]+)*")

// 从近 7 天内带 sticker、且不是上次用过的照片中选最新的一张作为话题。
fun coachTopic(
    entries: List<DiaryEntry>,
    prefs: CoachPreferences,
    now: Instant
): CoachTopic {
    // 604800 seconds is 7 days (7 × 86400).
    val cutoff = now.minusSeconds(604800L)
    val photo = entries
        .filter {
            // Future-dated entries are excluded, and the photo used last time is skipped by
            // comparing id strings.
            it.stickers.isNotEmpty() && it.createdAt >= cutoff && it.createdAt <= now &&
                    it.id.toString() != prefs.lastPhoto
        }
        .maxByOrNull { it.createdAt }
    // example is true only when no photo qualifies and practice is not yet completed.
    return CoachTopic(photo, example = photo == null && !prefs.completed, index = prefs.topic)
}

// 第 2 阶段及以前录音 60 秒，之后 40 秒。
fun coachRecordingSeconds(stage: Int): Int = if (stage <= 2) 60 else 40
