/*
 * Finds the latest-started spoken record whose utterance has a word with the given head.
 */
package com.aldavia.app.words

import com.aldavia.domain.DiaryEntry
import com.aldavia.domain.SpokenRecord
import com.aldavia.domain.Utterance
import com.aldavia.domain.WordKey

/**
 * Returns null when no entry has a matching record.
 */
fun spokenSource(entries: List<DiaryEntry>, key: String): SpokenRecord? =
    entries.mapNotNull { it.spoken }
        .filter { record -> Utterance.words(record.first).any { WordKey.head(it) == key } }
        .maxByOrNull { it.startedAt }
