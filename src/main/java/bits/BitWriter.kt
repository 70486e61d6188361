package bits

import android.util.Base64

private const val BASE64_URL = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP

/**
 * A growable bit buffer written at absolute positions; bit 0 is the highest bit of the first
 * byte, as in a TC string segment.
 */
class BitWriter {
    private var bytes = ByteArray(64)

    fun setBit(position: Int) {
        grow(position)
        bytes[position / 8] = (bytes[position / 8].toInt() or (0x80 ushr (position % 8))).toByte()
    }

    fun clearBit(position: Int) {
        grow(position)
        bytes[position / 8] = (bytes[position / 8].toInt() and (0x80 ushr (position % 8)).inv()).toByte()
    }

    /** Writes the lowest [width] bits of [value], highest first. */
    fun writeBits(position: Int, width: Int, value: Int) = writeBits(position, width, value.toLong())

    fun writeBits(position: Int, width: Int, value: Long) {
        for (i in 0 until width) {
            if ((value ushr (width - 1 - i)) and 1L == 1L) setBit(position + i) else clearBit(position + i)
        }
    }

    /** The first [length] bits, padded with zeros to whole bytes, in Base64url without padding. */
    fun toBase64Url(length: Int): String = Base64.encodeToString(bytes.copyOf((length + 7) / 8), BASE64_URL)

    private fun grow(position: Int) {
        if (position / 8 >= bytes.size) bytes = bytes.copyOf(maxOf(bytes.size * 2, position / 8 + 1))
    }
}

/**
 * Reads a Base64url segment bit by bit; bits past its end read as 0.
 */
class BitReader(segment: String) {
    private val bytes = Base64.decode(segment, BASE64_URL)

    fun readBit(position: Int): Boolean =
        position / 8 < bytes.size && (bytes[position / 8].toInt() and (0x80 ushr (position % 8))) != 0

    fun readBits(position: Int, width: Int): Long {
        var value = 0L
        for (i in 0 until width) value = (value shl 1) or (if (readBit(position + i)) 1L else 0L)
        return value
    }

    fun readInt(position: Int, width: Int): Int = readBits(position, width).toInt()
}
