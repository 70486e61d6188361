/*
 * Turns vendor ID sets and publisher restriction entries into bit positions or character strings,
 * with position 0 standing for vendor ID 1. Restriction entries become per-vendor strings that can
 * be overlaid into one. Write methods take a start bit position and return the next free one, so
 * callers chain them in order.
 */
package consent

import bits.BitWriter
import codec.SizedEncoder
import com.liveramp.mobilesdk.tcstring.core.PublisherRestrictionEntry
import ranges.RangeBuilder

class TcStringEncoder {

    companion object {

        /**
         * Character idx-1 is '1' when idx is in present. Present must be non-null whenever length
         * is above zero, or the !! throws.
         */
        fun formatBits(length: Int, present: Set<Int>?): String {
            val bits = StringBuilder()
            if (length > 0) {
                for (idx in 1..length) {
                    bits.append(if (present!!.contains(idx)) "1" else "0")
                }
            }
            return bits.toString()
        }

        // Overlays the segments; any character other than '_' overwrites the same position.
        fun mergeSegments(restrictionStrings: List<String>): String {
            val data = StringBuilder()
            // An empty list gives width 0 and an empty result; where segments share a position,
            // the later segment wins.
            val width = restrictionStrings.maxByOrNull { it.length }?.length ?: 0
            data.append("_".repeat(width))
            restrictionStrings.forEach { seg ->
                var position = 0
                seg.forEach { ch ->
                    if (ch != '_') data.setCharAt(position, ch)
                    position++
                }
            }
            return data.toString()
        }

        /**
         * Example: vendors {2,4} with type "1" give "_1_1"; null or empty vendors give "".
         */
        fun buildRestrictionString(restriction: PublisherRestrictionEntry): String {
            val data = StringBuilder()
            val max = restriction.vendors?.maxOrNull() ?: 0
            if (max > 0) {
                for (i in 1..max) {
                    data.append(if (restriction.vendors!!.contains(i)) restriction.restrictionType else "_")
                }
            }
            return data.toString()
        }

        fun computeSectionSize(set: Set<PublisherRestrictionEntry?>?): Int {
            // Each entry adds 8 plus sumRangeSizes, which itself adds 12. One entry with no ranges
            // therefore gives 12+12+8=32. A null entry counts as an empty vendor set.
            var total = 12
            set?.forEach { entry ->
                val ranges = RangeBuilder.buildRanges(entry?.vendors ?: emptySet())
                total += sumRangeSizes(ranges) + 8
            }
            return total
        }

        fun clampMaxVendorId(vendorBits: Set<Int>, vendorRanges: List<SizedEncoder>): Int {
            val max = (vendorBits.maxOrNull() ?: 0)
            // Highest vendor ID, capped at 12 plus the summed range sizes; an empty set gives 0.
            return max.coerceAtMost(sumRangeSizes(vendorRanges))
        }

        fun writeRanges(bits: BitWriter, offset: Int, ranges: List<SizedEncoder>): Int {
            // The range count takes 12 bits at offset, then each encode returns the next position.
            bits.writeBits(offset, 12, ranges.size)
            var pos = offset + 12
            ranges.forEach { r ->
                pos = r.encode(bits, pos)
            }
            return pos
        }

        // 12 bits for the entry count plus the size of every range.
        private fun sumRangeSizes(list: List<SizedEncoder>): Int {
            var sum = 12
            list.forEach { e -> sum += e.size() }
            return sum
        }

        fun writeVendorBits(bits: BitWriter, i: Int, vendorsBitField: Set<Int>): Int {
            val maxVendorId: Int = vendorsBitField.maxOrNull() ?: 0
            if (maxVendorId > 0) {
                // Example: i=10 and {1,3} set bit 10, clear 11, set 12 and return 13. An empty set
                // writes nothing and returns i.
                for (id in 0 until maxVendorId) {
                    val isSet = vendorsBitField.contains(id + 1)
                    if (isSet) {
                        bits.setBit(id + i)
                    } else {
                        bits.clearBit(id + i)
                    }
                }
            }

            return i + (vendorsBitField.maxOrNull() ?: 0)
        }
    }

}
