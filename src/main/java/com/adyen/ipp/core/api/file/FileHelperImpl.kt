/*
 * Reads files whole or as streams, and joins the bytes of two optional files, first then second,
 * into one array.
 */
package com.adyen.ipp.core.api.file

import java.io.File
import java.io.FileInputStream

object FileHelperImpl : FileHelper {
    override fun readBytesFromFile(file: File) = file.readBytes()

    override fun provideStream(file: File): FileInputStream = FileInputStream(file)

    override fun mergeFiles(file1: File?, file2: File?): ByteArray {
        // A null file adds zero bytes, so two nulls give an empty array.
        val file1Bytes = file1?.let { readBytesFromFile(it) } ?: ByteArray(0)
        val file2Bytes = file2?.let { readBytesFromFile(it) } ?: ByteArray(0)

        return file1Bytes + file2Bytes
    }
}
