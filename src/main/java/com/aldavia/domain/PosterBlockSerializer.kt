/*
 * Reads poster blocks from JSON objects and picks the PosterBlock variant from the string field
 * "k"; encoding always throws. Deserialize first reads the whole object, then decodes a title from
 * that same object and list variants from its "items" array.
 */
package com.aldavia.domain

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object PosterBlockSerializer : KSerializer<PosterBlock> {
    override val descriptor: SerialDescriptor = JsonObject.serializer().descriptor

    override fun serialize(encoder: Encoder, value: PosterBlock): Nothing {
        // 海报块只读不写。
        throw UnsupportedOperationException("海报块只从后端收，不往外发")
    }

    override fun deserialize(decoder: Decoder): PosterBlock {
        // The cast ties this serializer to the JSON format; any other decoder throws
        // ClassCastException here.
        val json = decoder as JsonDecoder
        val obj = json.decodeJsonElement().jsonObject
        // For example, {"k":"vocab","items":[...]} takes the vocab branch. A missing "k" throws in
        // field, and a tag such as "quiz" reaches else.
        return when (val k = obj.field("k").jsonPrimitive.content) {
            "title" -> PosterBlock.Title(json.json.decodeFromJsonElement(Poster.Title.serializer(), obj))
            "phrases" -> PosterBlock.Phrases(json.items(obj, Pair.serializer()))
            "vocab" -> PosterBlock.Vocab(json.items(obj, Poster.VocabItem.serializer()))
            "patterns" -> PosterBlock.Patterns(json.items(obj, Pair.serializer()))
            "speak" -> PosterBlock.Speak(json.items(obj, Poster.SpeakPrompt.serializer()))
            else -> throw SerializationException("不认识的海报块：$k")
        }
    }

    private fun JsonObject.field(name: String): JsonElement =
        this[name] ?: throw SerializationException("海报块缺 $name")

    /**
     * Uses the decoder's own Json instance, so the items are decoded with the same configuration
     * as the outer call.
     */
    private fun <T> JsonDecoder.items(obj: JsonObject, item: KSerializer<T>): List<T> =
        json.decodeFromJsonElement(ListSerializer(item), obj.field("items"))
}
