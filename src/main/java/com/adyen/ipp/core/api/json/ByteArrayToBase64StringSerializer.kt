/*
 * Converts byte arrays to and from Base64 text for kotlinx.serialization, so JSON carries binary
 * data as a plain string field.
 */
package com.adyen.ipp.core.api.json

import com.adyen.ipp.core.api.ext.asBase64
import com.adyen.ipp.core.api.ext.asString
import com.adyen.ipp.core.api.ext.decodeToByteArray
import com.adyen.ipp.core.api.ext.encodeToBase64
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A serializer that encodes [ByteArray] as a String with Base64 value
 */
class ByteArrayToBase64StringSerializer : KSerializer<ByteArray> {

    /**
     * The name is taken from the class's simple name, and the kind is STRING, which matches what
     * serialize writes.
     */
    override val descriptor =
        PrimitiveSerialDescriptor(ByteArrayToBase64StringSerializer::class.simpleName!!, PrimitiveKind.STRING)

    /**
     * Reverses serialize by treating the decoded string as Base64 and turning it back into raw
     * bytes.
     */
    override fun deserialize(decoder: Decoder) = decoder
        .decodeString()
        .asBase64()
        .decodeToByteArray()

    override fun serialize(encoder: Encoder, value: ByteArray) = encoder
        .encodeString(value.encodeToBase64().asString())
}
