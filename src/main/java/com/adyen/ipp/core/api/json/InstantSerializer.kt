/*
 * Stores an Instant as a whole number of seconds since the epoch, as a LONG, for
 * kotlinx.serialization.
 */
package com.adyen.ipp.core.api.json

import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class InstantSerializer : KSerializer<Instant> {
    override val descriptor = PrimitiveSerialDescriptor(InstantSerializer::class.simpleName!!, PrimitiveKind.LONG)
    override fun deserialize(decoder: Decoder): Instant = Instant.ofEpochSecond(decoder.decodeLong())

    /**
     * Only epochSecond is written, so any fraction of a second is lost: an instant 10.7 seconds
     * after the epoch reads back as 10 seconds.
     */
    override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeLong(value.epochSecond)
}
