/*
 * Decodes backend recognize events by key shape: an object holding "scene" becomes SceneLine, and
 * any other object is decoded whole as a Sticker inside StickerLine; encoding always throws.
 */
package com.aldavia.domain

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * RecognizeEvent 的解码器：按字段形状分流。
 *  - JsonObject + scene   → SceneLine
 *  - 其余 JsonObject      → StickerLine
 */
object RecognizeEventSerializer : KSerializer<RecognizeEvent> {

    /**
     * Borrowed from JsonObject because the input is first read as a raw element tree.
     */
    override val descriptor: SerialDescriptor = JsonObject.serializer().descriptor

    override fun serialize(encoder: Encoder, value: RecognizeEvent) {
        throw UnsupportedOperationException("识物事件只从后端收，不往外发")
    }

    override fun deserialize(decoder: Decoder): RecognizeEvent {
        // Only Json decoders expose the element tree, so other formats fail this cast.
        decoder as JsonDecoder
        val obj = decoder.decodeJsonElement().jsonObject
        // A "scene": null key still lands here because JsonNull is not Kotlin null; a missing or
        // null "name" yields null.
        return if (obj["scene"] != null) {
            RecognizeEvent.SceneLine(
                scene = decoder.json.decodeFromJsonElement(
                    PhotoScene.serializer(),
                    obj["scene"]!!,
                ),
                name = obj["name"]?.jsonPrimitive?.contentOrNull,
            )
        } else {
            RecognizeEvent.StickerLine(
                sticker = decoder.json.decodeFromJsonElement(Sticker.serializer(), obj),
            )
        }
    }
}
