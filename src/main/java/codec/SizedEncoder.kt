/*
 * Encoders that write into a BitWriter at a bit position and return the following position.
 */
package codec

import bits.BitWriter

interface SizedEncoder {
    fun size(): Int
    fun encode(writer: BitWriter, position: Int): Int
}
