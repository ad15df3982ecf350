package com.aldavia.domain

import java.time.LocalDate
import java.time.ZoneId

/** Counts the words first met this week and picks the two most frequent scenes of those first meetings. */
fun vocabularyInsight(
    /** the reference archive (words with their sightings; the first sighting dates the word) */
    archive: Archive,
    /** date each word was collected: wordKey to yyyy-MM-dd */
    collectedDates: Map<String, String>,
    /** reference date — “today” for displaying */
    today: LocalDate,
): VocabularyInsight {
    // A fixed zone keeps a sighting's calendar day independent of the device's zone.
    val zone = ZoneId.of("Asia/Shanghai")
    // True date of the FIRST “meeting”: archive first sighting or collection date (if it is earlier).
    val firstMeeting = LinkedHashMap<String, LocalDate>()
    for ((key, info) in archive.words) {
        // Each archived word needs at least one sighting; first() throws on an empty list.
        firstMeeting[key] = info.sightings.first().date.atZone(zone).toLocalDate()
    }
    for ((key, iso) in collectedDates) {
        val collectedAt = LocalDate.parse(iso)
        // LocalDate.MAX lets a never-sighted word take its collection date; otherwise the earlier
        // date wins.
        firstMeeting[key] = minOf(firstMeeting[key] ?: LocalDate.MAX, collectedAt)
    }
    // First meetings in the CURRENT week and not in the future.
    val thisWeek = firstMeeting.filterValues { monday(it) == monday(today) && !it.isAfter(today) }
    // For each new word, a chip is the scene of its first sighting; words only collected have none.
    fun chipOf(key: String): String? {
        val info = archive.words[key]
        val first = info?.sightings?.first() ?: return null
        val day = first.date.atZone(zone).toLocalDate()
        if (day != firstMeeting[key]) return null // the first meeting was a collection, not this sighting
        return first.scene?.zh
    }
    // Ties on count fall back to scene name, keeping the top two stable.
    val chips = thisWeek.keys.mapNotNull { chipOf(it) }
        .groupingBy { it }.eachCount()
        .entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
        .take(2).map { it.key }
    return VocabularyInsight(count = thisWeek.size, scenes = chips)
}
