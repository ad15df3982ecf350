/*
 * Converts java.time.Instant to and from an ISO-8601 string for kotlinx.serialization, dropping
 * fractional seconds on write and accepting any explicit offset on read.
 */
package com.aldavia.domain

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * ISO-8601 instant as a string: written truncated to whole seconds, read as
 * an ISO offset date-time.
 */
object IsoInstantSerializer : KSerializer<Instant> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("com.aldavia.domain.IsoInstant", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Instant) {
        // Truncation removes sub-second digits before Instant.toString, which writes UTC with a
        // trailing Z.
        encoder.encodeString(
            value.truncatedTo(ChronoUnit.SECONDS).toString(),
        )
    }

    /**
     * Input without an offset fails with DateTimeParseException; a +02:00 time is shifted back two
     * hours to UTC.
     */
    override fun deserialize(decoder: Decoder): Instant =
        OffsetDateTime.parse(decoder.decodeString(), DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant()
}
