package com.aldavia.persistence

import kotlinx.serialization.Serializable
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Anonymous local profile: a nickname + avatar (see [random]) and the day of the first photo.
 */
@Serializable
data class LocalProfile(
    val nickname: String,
    val avatar: String,
    /** Beijing-time date (yyyy-MM-dd) of the first photo, or null if there is none yet. */
    val firstPhotoDay: String? = null,
) {
    /**
     * Calendar days (Beijing time) since [firstPhotoDay], counting that day as day 1;
     * null when [firstPhotoDay] is unset.
     */
    fun learningDays(now: Instant = Instant.now()): Long? {
        val first = firstPhotoDay ?: return null
        // Today is taken in Beijing time, the same zone firstPhotoDay is recorded in, so day
        // boundaries agree.
        val today = now.atZone(BEIJING).toLocalDate()
        // The first day itself gives 0 + 1 = 1, and the day after gives 2. coerceAtLeast(1) keeps
        // a first day later than today from yielding 0 or less.
        return (ChronoUnit.DAYS.between(LocalDate.parse(first), today) + 1).coerceAtLeast(1)
    }

    companion object {
        val BEIJING: ZoneId = ZoneId.of("Asia/Shanghai")

        val animals = listOf(
            "\uD83E\uDDA6" to "水獭",
            "\uD83D\uDC28" to "考拉",
            "\uD83D\uDC15" to "柴犬",
            "\uD83E\uDDA5" to "树懒",
            "\uD83D\uDC27" to "企鹅",
            "\uD83D\uDC31" to "小猫",
            "\uD83D\uDC30" to "兔子",
            "\uD83D\uDC3C" to "熊猫",
            "\uD83E\uDD8A" to "狐狸",
            "\uD83D\uDC3B" to "小熊",
            "\uD83D\uDC2F" to "老虎",
            "\uD83E\uDD81" to "狮子",
            "\uD83D\uDC38" to "青蛙",
            "\uD83D\uDC35" to "猴子",
            "\uD83D\uDC39" to "仓鼠",
            "\uD83D\uDC36" to "小狗",
        )

        /** Random trait + animal nickname with the animal's emoji as avatar, e.g. 爱吃芒果的水獭 / 🦦. */
        fun random(): LocalProfile {
            val (emoji, animal) = animals.random()
            val trait = listOf("爱吃芒果的", "早起的", "爱学英语的", "慢吞吞的", "好奇的", "爱散步的").random()
            return LocalProfile(nickname = "$trait$animal", avatar = emoji)
        }

        /** After trimming: 1–12 code points and no ISO control characters. */
        fun validNickname(text: String): Boolean {
            val s = text.trim()
            // codePointCount counts an emoji surrogate pair as 1 where length gives 2.
            // Whitespace-only input trims to 0 and fails.
            return s.codePointCount(0, s.length) in 1..12 && s.none { it.isISOControl() }
        }
    }
}
