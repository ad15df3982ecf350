/*
 * Checks the line-based JSON decoding used for streamed responses: JsonLines.decode turns one line
 * into an object or null, JsonLines.stream applies it to a flow of lines and leaves out the lines
 * that give null, and SpeakStreams maps decoded frames into ReplyEvent and TtsEvent values.
 */
package com.aldavia.network

import java.util.Base64
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class JsonLinesTest {
    @Test fun linesDecodeAsObjectsWithOneClosingBraceOfGrace() {
        // Whitespace around the object is accepted.
        assertEquals("1", JsonLines.decode(JsonObject.serializer(), """ {"a":1} """)!!["a"]!!.jsonPrimitive.content)
        // A line missing one final closing brace is still decoded, and the nested k object parses
        // whole.
        assertEquals("{\"t\":\"x\"}", JsonLines.decode(JsonObject.serializer(), """{"k":{"t":"x"}""")!!["k"].toString())
        // A data: prefix is not stripped, so such a line yields null, as does a line cut off
        // mid-value.
        assertNull(JsonLines.decode(JsonObject.serializer(), "data: {\"a\":1}"))
        assertNull(JsonLines.decode(JsonObject.serializer(), """{"a":"""))
        // The empty and junk lines are skipped, and the last line, short one brace, still decodes,
        // leaving keys a and b.
        val decoded = runBlocking { JsonLines.stream(JsonObject.serializer(), flowOf("{\"a\":1}", "", "junk", "{\"b\":2")).toList() }
        assertEquals(listOf(setOf("a"), setOf("b")), decoded.map { it.keys })
    }

    @Test fun replyFramesAreTypedAndNothingButEndFollowsAnError() {
        assertEquals(ReplyEvent.Natural(NaturalResult(false)), SpeakStreams.replyLine("""{"k":"natural","changed":false}"""))
        // With changed true this frame gives null here, as do the unknown signal kind and a quota
        // percent over 100.
        assertNull(SpeakStreams.replyLine("""{"k":"natural","changed":true}"""))
        assertNull(SpeakStreams.replyLine("""{"k":"signal","v":2}"""))
        assertNull(SpeakStreams.replyLine("""{"k":"quota","percent":101}"""))
        assertEquals(ReplyEvent.Tasks(listOf(true, false, true)), SpeakStreams.replyLine("""{"k":"tasks","done":[true,false,true]}"""))
        val events = runBlocking {
            SpeakStreams.reply(flowOf("""{"k":"delta","t":"Hi"}""", """{"k":"error","code":"busy","retry_after":3}""",
                """{"k":"reply","en":"late"}""", """{"k":"end"}""", """{"k":"delta","t":"after"}""", """{"k":"end"}""")).toList()
        }
        // After the error frame the reply frame is dropped, the first end is kept and everything
        // after it is ignored.
        assertEquals(listOf(ReplyEvent.Delta("Hi"), ReplyEvent.Error("busy", null, 3), ReplyEvent.End), events)
    }

    @Test fun ttsFramesCarryFormatAndDecodedPcm() {
        val pcm = byteArrayOf(1, 0, -1, 127)
        val events = runBlocking {
            // The frame with invalid base64 is dropped without ending the stream, so exactly three
            // events come out.
            SpeakStreams.tts(flowOf("""{"k":"audio","format":"pcm_s16le","rate":24000}""",
                """{"k":"pcm","b64":"${Base64.getEncoder().encodeToString(pcm)}"}""", """{"k":"pcm","b64":"%%"}""",
                """{"k":"end"}""")).toList()
        }
        assertEquals(TtsEvent.Format("pcm_s16le", 24000), events[0])
        assertArrayEquals(pcm, (events[1] as TtsEvent.Pcm).bytes)
        assertEquals(TtsEvent.End, events[2])
        assertEquals(3, events.size)
    }
}
