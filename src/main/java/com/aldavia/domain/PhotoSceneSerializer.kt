/*
 * Writes a PhotoScene as one string, its rawValue, and reads that string back through
 * PhotoScene.of.
 */
package com.aldavia.domain

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object PhotoSceneSerializer : KSerializer<PhotoScene> {
    /**
     * A STRING primitive descriptor makes the scene appear as a bare string, not an object, in
     * encoded data.
     */
    override val descriptor = PrimitiveSerialDescriptor("com.aldavia.domain.PhotoScene", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: PhotoScene) = encoder.encodeString(value.rawValue)
    override fun deserialize(decoder: Decoder): PhotoScene = PhotoScene.of(decoder.decodeString())
}
