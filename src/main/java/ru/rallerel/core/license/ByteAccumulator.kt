/*
 * Collects bytes in order in a growable list and copies them out as one array.
 * appendLengthPrefixed writes a four-byte big-endian size before the data.
 */
package ru.rallerel.core.license

internal class ByteAccumulator {
    private val bytes: MutableList<Byte> = mutableListOf()

    fun append(value: ByteArray): ByteAccumulator = apply {
        for (byte in value) bytes += byte
    }

    fun appendLengthPrefixed(value: ByteArray): ByteAccumulator = apply {
        val length = value.size
        require(length >= 0)
        // For example, a size of 300 gives the bytes 0, 0, 1, 44.
        bytes += ((length ushr 24) and 0xff).toByte()
        bytes += ((length ushr 16) and 0xff).toByte()
        bytes += ((length ushr 8) and 0xff).toByte()
        bytes += (length and 0xff).toByte()
        append(value)
    }

    fun toByteArray(): ByteArray {
        val output = ByteArray(bytes.size)
        for (index in bytes.indices) {
            output[index] = bytes[index]
        }
        return output
    }
}
