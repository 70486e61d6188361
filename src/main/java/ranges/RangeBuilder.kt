package ranges

import codec.PairEncoder
import codec.SingleFieldEncoder
import codec.SizedEncoder

object RangeBuilder {
    /**
     * The range entries of a TC string vendor section: each run of consecutive ids becomes one
     * start-end pair, a lone id a single entry, in ascending order ({1, 2, 3, 7} gives 1-3 and 7).
     */
    fun buildRanges(ids: Set<Int>): List<SizedEncoder> {
        val sorted = ids.sorted()
        val ranges = mutableListOf<SizedEncoder>()
        var start = 0
        while (start < sorted.size) {
            var end = start
            while (end + 1 < sorted.size && sorted[end + 1] == sorted[end] + 1) end++
            ranges.add(if (end > start) PairEncoder(sorted[start], sorted[end]) else SingleFieldEncoder(sorted[start]))
            start = end + 1
        }
        return ranges
    }
}
