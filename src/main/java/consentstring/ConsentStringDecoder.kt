/*
 * Turns a dot-separated TC string into a DecodedConsentString by reading each segment with a
 * BitReader at fixed bit offsets. The first segment is always decoded as the core. Each later
 * segment is dispatched on its 3-bit type. Variable-length parts return the position just after
 * them, and that position becomes the offset of the next read.
 */
package consentstring

import bits.BitReader
import com.liveramp.mobilesdk.tcstring.core.PublisherRestrictionEntry
import com.liveramp.mobilesdk.util.Instant
import segments.PublisherSegmentData

/**
 * Decodes an IAB TCF v2 TC string: the core segment, then any publisher TC (type 3), disclosed
 * vendors (type 1) and allowed vendors (type 2) segments.
 */
class ConsentStringDecoder {

    /**
     * Unknown segment types are skipped, and a repeated type replaces the earlier segment of that
     * type. split always yields at least one element, so segments[0] exists even when the input
     * has no dot.
     */
    fun decode(consentString: String): DecodedConsentString {
        val segments = consentString.split(".")
        var publisherSegment: PublisherSegmentData? = null
        var disclosedVendors: VendorsSegment? = null
        var allowedVendors: VendorsSegment? = null
        segments.drop(1).forEach { segment ->
            val bits = BitReader(segment)
            when (bits.readInt(0, 3)) {
                1 -> disclosedVendors = VendorsSegment(readVendorSection(bits, 3).first)
                2 -> allowedVendors = VendorsSegment(readVendorSection(bits, 3).first)
                3 -> publisherSegment = decodePublisherSegment(bits)
            }
        }
        return DecodedConsentString(decodeCore(BitReader(segments[0])), publisherSegment, disclosedVendors, allowedVendors)
    }

    private fun decodeCore(bits: BitReader): CoreString {
        // The consent section starts at the fixed bit 213. The legitimate-interest section and the
        // restrictions each start where the previous part ended.
        val (vendorConsents, legIntStart) = readVendorSection(bits, 213)
        val (vendorLegitimateInterests, restrictionsStart) = readVendorSection(bits, legIntStart)
        return CoreString(
            bits.readInt(0, 6),
            Instant(bits.readBits(6, 36) * 100),
            Instant(bits.readBits(42, 36) * 100),
            bits.readInt(78, 12),
            bits.readInt(90, 12),
            bits.readInt(102, 6),
            readLetters(bits, 108),
            bits.readInt(120, 12),
            bits.readInt(132, 6),
            bits.readBit(138),
            bits.readBit(139),
            readFlags(bits, 140, 12),
            readFlags(bits, 152, 24),
            readFlags(bits, 176, 24),
            bits.readBit(200),
            readLetters(bits, 201),
            vendorConsents,
            vendorLegitimateInterests,
            readRestrictions(bits, restrictionsStart)
        )
    }

    private fun decodePublisherSegment(bits: BitReader): PublisherSegmentData {
        // The 6-bit custom count sets the width of both custom fields. With a count of 3, custom
        // consents use bits 57 to 59 and custom legitimate interests use bits 60 to 62.
        val count = bits.readInt(51, 6)
        return PublisherSegmentData(
            readFlags(bits, 3, 24),
            readFlags(bits, 27, 24),
            count,
            readFlags(bits, 57, count),
            readFlags(bits, 57 + count, count)
        )
    }

    private fun readRestrictions(bits: BitReader, start: Int): Set<PublisherRestrictionEntry> {
        val restrictions = LinkedHashSet<PublisherRestrictionEntry>()
        // Each entry is a 6-bit purpose, then a 2-bit restriction type, then a range list at
        // position + 8.
        var position = start + 12
        repeat(bits.readInt(start, 12)) {
            val (vendors, next) = readRanges(bits, position + 8)
            restrictions.add(PublisherRestrictionEntry(bits.readInt(position, 6), bits.readInt(position + 6, 2), vendors))
            position = next
        }
        return restrictions
    }

    /** A vendor section: the ids and the next position after it. */
    private fun readVendorSection(bits: BitReader, start: Int): Pair<Set<Int>, Int> {
        val maxVendorId = bits.readInt(start, 16)
        // In range form the ids come from the entries. In bit-field form the field spans
        // maxVendorId bits, so with a max of 5 the next part starts at start + 22.
        return if (bits.readBit(start + 16)) {
            readRanges(bits, start + 17)
        } else {
            Pair(readFlags(bits, start + 17, maxVendorId), start + 17 + maxVendorId)
        }
    }

    private fun readRanges(bits: BitReader, start: Int): Pair<Set<Int>, Int> {
        val ids = LinkedHashSet<Int>()
        var position = start + 12
        // Each entry is a 1-bit range flag and a 16-bit id, plus a 16-bit end id for ranges, so it
        // takes 33 or 17 bits. The entries 1-3 then 7 take 12 + 33 + 17 = 62 bits. An end below
        // its start adds no ids.
        repeat(bits.readInt(start, 12)) {
            val first = bits.readInt(position + 1, 16)
            if (bits.readBit(position)) {
                ids.addAll(first..bits.readInt(position + 17, 16))
                position += 33
            } else {
                ids.add(first)
                position += 17
            }
        }
        return Pair(ids, position)
    }

    private fun readFlags(bits: BitReader, start: Int, width: Int): Set<Int> =
        (1..width).filterTo(LinkedHashSet()) { bits.readBit(start + it - 1) }

    /**
     * Each 6-bit value counts up from 'A', so the values 4 and 13 give "EN".
     */
    private fun readLetters(bits: BitReader, position: Int): String =
        "${'A' + bits.readInt(position, 6)}${'A' + bits.readInt(position + 6, 6)}"
}
