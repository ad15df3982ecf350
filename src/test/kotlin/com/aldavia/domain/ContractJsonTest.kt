/*
 * Checks the JSON contract of the domain types. A DiaryEntry is written with
 * ContractJson.encodeSorted and read back with ContractJson.json. Decoding Sticker, DiaryEntry,
 * RecognizeEvent and PosterBlock lines shows which wire shapes are accepted and which fail.
 * Decoded poster blocks are folded through Poster.apply until the poster is complete.
 */
package com.aldavia.domain

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.SerializationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ContractJsonTest {
    @Test fun diaryEntryIsWrittenWithSortedKeysAndReadBack() {
        val id = UUID.fromString("0f8fad5b-d9cb-469f-a165-70867728950e")
        val entry = DiaryEntry(id, Instant.parse("2026-11-03T04:00:00.789Z"),
            listOf(Sticker("mango", "芒果", Box(120, 340, 560, 780))), scene = PhotoScene.FOOD)
        val text = ContractJson.encodeSorted(DiaryEntry.serializer(), entry)
        // The box is written as a four-number array and sorts before "en" inside the sticker, so
        // key sorting also applies within nested objects.
        assertTrue(text, text.contains("\"box\":[120,340,560,780],\"en\":\"mango\""))
        // Fractional seconds are dropped on write: the .789 given to the entry does not appear in
        // the text.
        assertTrue(text, text.contains("\"createdAt\":\"2026-11-03T04:00:00Z\""))
        // The UUID is written in upper case.
        assertTrue(text, text.contains("\"id\":\"0F8FAD5B-D9CB-469F-A165-70867728950E\""))
        // Only keys after the first "]", which closes the box array, are collected and checked for
        // ascending order.
        val keys = Regex("\"(\\w+)\":").findAll(text.substringAfter("]")).map { it.groupValues[1] }.toList()
        assertEquals(keys.sorted(), keys)
        // The round trip returns the entry with its time cut to whole seconds, and nothing else
        // changes.
        assertEquals(entry.copy(createdAt = Instant.parse("2026-11-03T04:00:00Z")),
            ContractJson.json.decodeFromString(DiaryEntry.serializer(), text))
    }

    @Test fun wireShapesAreCheckedOnRead() {
        // A box with three numbers instead of four fails to decode.
        assertTrue(runCatching { ContractJson.json.decodeFromString(Sticker.serializer(), """{"en":"a","zh":"b","box":[1,2,3]}""") }.isFailure)
        assertTrue(runCatching { ContractJson.json.decodeFromString(DiaryEntry.serializer(), """{"createdAt":"2026-11-03T04:00:00"}""") }.isFailure)
        // No type tag is needed: scene and name make a SceneLine, and en, zh and box make a
        // StickerLine. The lower-case scene string maps to PhotoScene.CAFE.
        val scene = ContractJson.json.decodeFromString(RecognizeEvent.serializer(), """{"scene":"cafe","name":"咖啡"}""")
        assertEquals(RecognizeEvent.SceneLine(PhotoScene.CAFE, "咖啡"), scene)
        val sticker = ContractJson.json.decodeFromString(RecognizeEvent.serializer(), """{"en":"cup","zh":"杯","box":[0,0,10,10]}""")
        assertEquals("cup", (sticker as RecognizeEvent.StickerLine).sticker.en)
        // Each line names its block kind in "k". Folding the five kinds into an empty Poster
        // leaves it complete.
        val poster = listOf(
            """{"k":"title","en":"t","zh":"标","topic":"food"}""", """{"k":"vocab","items":[{"en":"a","zh":"b","emoji":"🍋"}]}""",
            """{"k":"phrases","items":[{"en":"a","zh":"b"}]}""", """{"k":"patterns","items":[{"en":"a","zh":"b"}]}""",
            """{"k":"speak","items":[{"q":"?","hints":[]}]}""",
        ).fold(Poster()) { p, line -> p.apply(ContractJson.json.decodeFromString(PosterBlock.serializer(), line)) }
        assertTrue(poster.isComplete)
        // An unknown "k" fails with a SerializationException specifically, not any other exception
        // type.
        assertTrue(runCatching { ContractJson.json.decodeFromString(PosterBlock.serializer(), """{"k":"other","items":[]}""") }
            .exceptionOrNull() is SerializationException)
    }
}
