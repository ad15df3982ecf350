/*
 * Encodes a PhotoStage as a plain integer, its rawValue, and decodes that integer back through
 * PhotoStage.of.
 */
package com.aldavia.domain

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object PhotoStageSerializer : KSerializer<PhotoStage> {
    /**
     * An INT primitive descriptor keeps the encoded form a bare number.
     */
    override val descriptor = PrimitiveSerialDescriptor("com.aldavia.domain.PhotoStage", PrimitiveKind.INT)
    override fun serialize(encoder: Encoder, value: PhotoStage) = encoder.encodeInt(value.rawValue)
    /**
     * An unknown number makes decoding fail, because PhotoStage.of throws SerializationException.
     */
    override fun deserialize(decoder: Decoder): PhotoStage = PhotoStage.of(decoder.decodeInt())
}
