package com.aldavia.network

import java.util.Base64
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Parses NDJSON stream lines into typed events: unknown or malformed frames are dropped,
 * after an error only the terminal end passes, and after the end nothing does.
 */
object SpeakStreams {
    /**
     * Objects or arrays give null rather than throwing, so a wrong-typed field drops only its
     * frame.
     */
    private fun JsonElement?.stringValue(): String? = (this as? JsonPrimitive)?.contentOrNull
    private fun JsonElement?.intValue(): Int? = (this as? JsonPrimitive)?.intOrNull

    /** One NDJSON line to a typed reply event, or null if it is unknown or malformed. */
    fun replyLine(line: String): ReplyEvent? {
        fun e(j: kotlinx.serialization.json.JsonObject) = when (j["k"].stringValue()) {
            "delta" -> (j["t"].stringValue())?.let(ReplyEvent::Delta)
            "reply" -> (j["en"].stringValue())?.let(ReplyEvent::Reply)
            "signal" -> (j["v"].intValue())?.takeIf { it in -1..1 }?.let(ReplyEvent::Signal)
            "tasks" -> (j["done"] as? JsonArray)?.map { it.jsonPrimitive.boolean }?.let(ReplyEvent::Tasks)
            "natural" -> when ((j["changed"] as? JsonPrimitive)?.booleanOrNull) {
                // An explicit false needs no other fields; a missing or non-boolean "changed"
                // counts as changed and requires "better".
                false -> ReplyEvent.Natural(NaturalResult(false))
                else -> ((j["better"].stringValue()))?.let { ReplyEvent.Natural(NaturalResult(true, j["bad"].stringValue(), it)) }
            }
            "end" -> ReplyEvent.End
            "error" -> (j["code"].stringValue())?.let {
                ReplyEvent.Error(it, j["scope"].stringValue(), j["retry_after"].intValue())
            }
            "quota" -> (j["percent"].intValue())?.takeIf { it in 0..100 }?.let(ReplyEvent::Quota)
            else -> null
        }
        // Decode failures and throws inside the mapping, such as a non-boolean entry in "done",
        // are caught here and drop the whole line.
        return runCatching { JsonLines.decode(JsonObject.serializer(), line)?.let(::e) }.getOrNull()
    }

    /** One NDJSON line to a typed audio event, or null if it is unknown or malformed. */
    fun ttsLine(line: String): TtsEvent? {
        fun e(j: kotlinx.serialization.json.JsonObject) = when (j["k"].stringValue()) {
            "audio" -> (j["rate"].intValue())?.let { r ->
                (j["format"].stringValue())?.let { TtsEvent.Format(it, r) }
            }
            "pcm" -> (j["b64"].stringValue())?.let { TtsEvent.Pcm(Base64.getDecoder().decode(it)) }
            "end" -> TtsEvent.End
            "error" -> (j["code"].stringValue())?.let {
                TtsEvent.Error(it, j["scope"].stringValue(), j["retry_after"].intValue())
            }
            "quota" -> (j["percent"].intValue())?.takeIf { it in 0..100 }?.let(TtsEvent::Quota)
            else -> null
        }
        // An invalid Base64 payload throws inside the mapping and is caught here, so that pcm
        // frame is dropped.
        return runCatching { JsonLines.decode(JsonObject.serializer(), line)?.let(::e) }.getOrNull()
    }

    /** After an error only the terminal end is emitted; after the end nothing is. */
    fun reply(lines: Flow<String>): Flow<ReplyEvent> = flow {
        var ended = false
        var hard = false
        lines.collect { line ->
            if (ended) return@collect
            val event = replyLine(line) ?: return@collect
            // The check runs before the flag is set, so the first error itself is emitted; later
            // frames except the end are swallowed.
            if (!hard || event == ReplyEvent.End) emit(event)
            if (event is ReplyEvent.Error) hard = true
            // Later lines are still collected from upstream but discarded, so a second end is
            // never emitted.
            if (event == ReplyEvent.End) ended = true
        }
    }

    /** After an error only the terminal end is emitted; after the end nothing is. */
    fun tts(lines: Flow<String>): Flow<TtsEvent> = flow {
        var ended = false
        var hard = false
        lines.collect { line ->
            if (ended) return@collect
            val event = ttsLine(line) ?: return@collect
            if (!hard || event == TtsEvent.End) emit(event)
            if (event is TtsEvent.Error) hard = true
            if (event == TtsEvent.End) ended = true
        }
    }
}
