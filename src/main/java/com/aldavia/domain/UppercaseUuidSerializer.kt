/*
 * Writes a UUID as one string primitive and reads it back, so a UUID field appears as plain text
 * in any kotlinx.serialization format.
 */
package com.aldavia.domain

import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes UUIDs as strings through [uuidString] and parses them back with
 * [UUID.fromString].
 */
object UppercaseUuidSerializer : KSerializer<UUID> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        "com.aldavia.domain.UppercaseUuid",
        PrimitiveKind.STRING,
    )

    override fun serialize(encoder: Encoder, value: UUID) {
        encoder.encodeString(value.uuidString)
    }

    /**
     * Decoding throws IllegalArgumentException when the text is not a valid UUID, because
     * UUID.fromString rejects it.
     */
    override fun deserialize(decoder: Decoder): UUID = UUID.fromString(decoder.decodeString())
}
