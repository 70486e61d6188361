package consentstring

import bits.BitWriter
import consent.TcStringEncoder
import ranges.RangeBuilder
import segments.PublisherSegmentData

/**
 * Encodes consent fields as an IAB TCF v2 TC string: the core segment, then the publisher TC
 * segment when there is one, each Base64url without padding, joined by ".".
 */
class ConsentStringEncoder {

    fun encode(consent: DecodedConsentString): String {
        val segments = mutableListOf(encodeCore(consent.coreString()))
        consent.publisherSegment()?.let { segments.add(encodePublisherSegment(it)) }
        return segments.joinToString(".")
    }

    private fun encodeCore(core: CoreString): String {
        val bits = BitWriter()
        bits.writeBits(0, 6, core.version())
        bits.writeBits(6, 36, core.created().toEpochMilli() / 100)
        bits.writeBits(42, 36, core.lastUpdated().toEpochMilli() / 100)
        bits.writeBits(78, 12, core.cmpId())
        bits.writeBits(90, 12, core.cmpVersion())
        bits.writeBits(102, 6, core.consentScreen())
        writeLetters(bits, 108, core.consentLanguage())
        bits.writeBits(120, 12, core.vendorListVersion())
        bits.writeBits(132, 6, core.policyVersion())
        bits.writeBits(138, 1, if (core.isServiceSpecific()) 1 else 0)
        bits.writeBits(139, 1, if (core.useNonStandardStacks()) 1 else 0)
        writeFlags(bits, 140, 12, core.specialFeatureOptIns())
        writeFlags(bits, 152, 24, core.purposeConsents())
        writeFlags(bits, 176, 24, core.purposeLegitimateInterests())
        bits.writeBits(200, 1, if (core.purposeOneTreatment()) 1 else 0)
        writeLetters(bits, 201, core.publisherCountryCode())
        var position = writeVendorSection(bits, 213, core.vendorConsents())
        position = writeVendorSection(bits, position, core.vendorLegitimateInterests())

        val restrictions = core.publisherRestrictions()
        bits.writeBits(position, 12, restrictions.size)
        var entryPosition = position + 12
        restrictions.forEach { restriction ->
            bits.writeBits(entryPosition, 6, restriction.purposeId ?: 0)
            bits.writeBits(entryPosition + 6, 2, restriction.restrictionType)
            entryPosition = TcStringEncoder.writeRanges(
                bits, entryPosition + 8, RangeBuilder.buildRanges(restriction.vendors ?: emptySet())
            )
        }
        return bits.toBase64Url(entryPosition)
    }

    private fun encodePublisherSegment(segment: PublisherSegmentData): String {
        val bits = BitWriter()
        bits.writeBits(0, 3, 3)
        writeFlags(bits, 3, 24, segment.purposes)
        writeFlags(bits, 27, 24, segment.legIntPurposes)
        val count = maxOf(segment.numCustomPurposes, (segment.customPurposes + segment.customLegIntPurposes).maxOrNull() ?: 0)
        bits.writeBits(51, 6, count)
        writeFlags(bits, 57, count, segment.customPurposes)
        writeFlags(bits, 57 + count, count, segment.customLegIntPurposes)
        return bits.toBase64Url(57 + 2 * count)
    }

    /**
     * A vendor section: the highest id, then a bit field or range entries, whichever is shorter.
     * Returns the next free position.
     */
    private fun writeVendorSection(bits: BitWriter, position: Int, ids: Set<Int>): Int {
        val maxVendorId = ids.maxOrNull() ?: 0
        bits.writeBits(position, 16, maxVendorId)
        val ranges = RangeBuilder.buildRanges(ids)
        // clampMaxVendorId falls below the highest id only where the range entries take fewer bits
        return if (TcStringEncoder.clampMaxVendorId(ids, ranges) < maxVendorId) {
            bits.setBit(position + 16)
            TcStringEncoder.writeRanges(bits, position + 17, ranges)
        } else {
            bits.clearBit(position + 16)
            TcStringEncoder.writeVendorBits(bits, position + 17, ids)
        }
    }

    /** A fixed-width bit field of ids 1..width; ids outside it are not written. */
    private fun writeFlags(bits: BitWriter, position: Int, width: Int, ids: Set<Int>) {
        TcStringEncoder.writeVendorBits(bits, position, ids.filter { it in 1..width }.toSet())
    }

    /** Two letters of a language or country code, 6 bits each (A = 0). */
    private fun writeLetters(bits: BitWriter, position: Int, code: String) {
        val letters = code.take(2).uppercase()
        bits.writeBits(position, 6, letters[0] - 'A')
        bits.writeBits(position + 6, 6, letters[1] - 'A')
    }
}
