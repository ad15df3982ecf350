package com.aldavia.persistence

import com.aldavia.domain.DailyWord
import kotlinx.serialization.Serializable

/**
 * Личное слово дня одного пользователя: просмотренное, избранные карточки и когда их
 * "собрали".
 */
@Serializable
data class DailyWordPersonal(
    val viewed: Set<String> = emptySet(),          // даты ISO просмотренных слов
    val favorites: Map<String, DailyWord> = emptyMap(), // dedup-ключ WordKey.head -> карточка
    val collectedDates: Map<String, String> = emptyMap(), // dedup-ключ -> дата сбора
)
