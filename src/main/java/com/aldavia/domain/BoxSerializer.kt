/*
 * Serializes a Box as a flat JSON array of four integers, in the order x1, y1, x2, y2, and
 * rebuilds a Box from such an array.
 */
package com.aldavia.domain

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.IntArraySerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object BoxSerializer : KSerializer<Box> {
    private val array = IntArraySerializer()
    /**
     * Reuses the int array's shape under its own serial name, so formats treat a Box as a plain
     * list.
     */
    override val descriptor = SerialDescriptor("com.aldavia.domain.Box", array.descriptor)
    override fun deserialize(decoder: Decoder): Box {
        val v = decoder.decodeSerializableValue(array)
        // Any other length fails; for example, [1, 2, 3] throws IllegalArgumentException.
        require(v.size == 4) { "box 要 4 个数，收到 ${v.size} 个" }
        return Box(v[0], v[1], v[2], v[3])
    }
    override fun serialize(encoder: Encoder, value: Box) {
        encoder.encodeSerializableValue(array, intArrayOf(value.x1, value.y1, value.x2, value.y2))
    }
}
