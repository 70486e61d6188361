/*
 * Writes a set flag bit and then two 16-bit fields at a bit position, returning the next position,
 * 33 bits on.
 */
package codec

import bits.BitWriter

class PairEncoder(private val first: Int, private val second: Int) : SizedEncoder {
    override fun encode(writer: BitWriter, position: Int): Int {
        var i = position
        writer.setBit(i)
        i += 1
        writer.writeBits(i, 16, first)
        i += 16
        writer.writeBits(i, 16, second)
        return i + 16
    }

    override fun size() = 33
}
