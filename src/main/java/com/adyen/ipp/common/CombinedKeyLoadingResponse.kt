/*
 * Serializable response that carries a tmk, data and pin values, and data and pin KSN byte arrays.
 * ByteArrayToBase64StringSerializer maps each byte array to a Base64 string in JSON. equals,
 * hashCode and toString are written by hand because arrays would otherwise compare, hash and print
 * by reference.
 */
package com.adyen.ipp.common

import com.adyen.ipp.core.api.json.ByteArrayToBase64StringSerializer
import kotlinx.serialization.Serializable

@Serializable
class CombinedKeyLoadingResponse(

    @Serializable(ByteArrayToBase64StringSerializer::class)
    val tmk: ByteArray,

    val data: String,
    @Serializable(ByteArrayToBase64StringSerializer::class)
    val dataKsn: ByteArray,

    val pin: String,
    @Serializable(ByteArrayToBase64StringSerializer::class)
    val pinKsn: ByteArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass rejects null and any object of a different class.
        if (other?.javaClass != javaClass) return false

        other as CombinedKeyLoadingResponse

        // Arrays are compared element by element. On the String fields, contentEquals gives the
        // same answer as ==.
        if (!tmk.contentEquals(other.tmk)) return false
        if (!data.contentEquals(other.data)) return false
        if (!pin.contentEquals(other.pin)) return false
        if (!pinKsn.contentEquals(other.pinKsn)) return false
        if (!dataKsn.contentEquals(other.dataKsn)) return false

        return true
    }
    override fun hashCode(): Int {
        // Folds the five fields in declaration order with a factor of 31. Content hashes keep this
        // consistent with equals.
        var result = tmk.contentHashCode()
        result = 31 * result + data.hashCode()
        result = 31 * result + dataKsn.contentHashCode()
        result = 31 * result + pin.hashCode()
        result = 31 * result + pinKsn.contentHashCode()
        return result
    }
    override fun toString(): String {
        return "CombinedKeyLoadingResponseDto(tmk=${tmk.contentToString()}, data=$data, dataKsn=${dataKsn.contentToString()}, pin=$pin, pinKsn=${pinKsn.contentToString()})"
    }
}
