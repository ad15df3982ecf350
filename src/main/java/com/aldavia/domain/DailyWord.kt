/*
 * Decodes a JSON object into a dated vocabulary entry, checks its content, and gives its
 * pronunciation by accent. parse decodes strictly, calls validate, then compares the entry's date
 * with the requested day, turning any failure into null.
 */
package com.aldavia.domain

import java.time.DateTimeException
import java.time.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

@Serializable
data class DailyWord(
    val date: String,
    val word: String,
    @SerialName("ipa_us") val ipaUs: String,
    @SerialName("ipa_uk") val ipaUk: String,
    val pos: String,
    val zh: String,
    val tags: List<String>,
    val quotes: List<DailyQuote>,
    val notes: List<String>,
    val collocations: List<DailyCollocation>,
    val synonyms: List<DailySynonym>,
) {
    /**
     * Any accent other than US yields the UK transcription.
     */
    fun ipa(accent: Accent): String = if (accent == Accent.US) ipaUs else ipaUk

    // Throws IllegalArgumentException or DateTimeException when the entry is malformed.
    fun validate(): DailyWord {
        // Parsed only to reject text not in ISO yyyy-MM-dd form; the result is discarded.
        LocalDate.parse(date)
        require(listOf(word, ipaUs, ipaUk, pos, zh).all { it.isNotBlank() })
        require(tags.isNotEmpty() && tags.all { it in setOf("CET6", "IELTS", "TOEFL") })
        // Two quotes pass and three fail; collocations must number exactly three.
        require(quotes.size in 1..2 && collocations.size == 3)
        require(synonyms.size in 3..4)
        require(notes.isNotEmpty() && notes.all { it.isNotBlank() })
        quotes.forEach {
            LocalDate.parse(it.pubDate)
            require(listOf(it.en, it.zh, it.source, it.title).all { value -> value.isNotBlank() })
        }
        collocations.forEach { require(it.en.isNotBlank() && it.zh.isNotBlank()) }
        synonyms.forEach {
            require(listOf(it.word, it.focus, it.example).all { value -> value.isNotBlank() })
        }
        return this
    }

    companion object {
        /**
         * Unknown keys make decoding fail instead of being dropped.
         */
        private val strict = Json { ignoreUnknownKeys = false }

        fun parse(body: JsonObject, date: LocalDate): DailyWord? {
            try {
                // SerializationException extends IllegalArgumentException, so decoding errors
                // reach the same catch.
                val word = strict.decodeFromJsonElement(serializer(), body).validate()
                // A valid entry for another day is returned as null, not thrown.
                if (word.date == date.toString()) {
                    return word
                }
            } catch (e: IllegalArgumentException) {
            } catch (e: DateTimeException) {
            }
            return null
        }
    }
}
