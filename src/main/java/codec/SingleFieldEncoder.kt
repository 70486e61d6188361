/*
 * Writes a cleared flag bit and one 16-bit field, returning the position 17 bits further on.
 */
package codec

import bits.BitWriter

class SingleFieldEncoder(private val value: Int) : SizedEncoder {
    override fun encode(writer: BitWriter, position: Int): Int {
        var i = position
        writer.clearBit(i)
        i += 1
        writer.writeBits(i, 16, value)
        return i + 16
    }

    override fun size() = 17
}
