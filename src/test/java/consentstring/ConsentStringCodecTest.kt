/*
 * Round-trips consent strings through the local encoder and decoder, and checks them against the
 * IAB TCF library in both directions. One builder fixture sets every core field, a vendor set
 * large enough to favour ranges, two publisher restrictions and a publisher segment. The tests
 * compare each decoded field with what was set, including how timestamps and the language are
 * normalised.
 */
package consentstring

import com.iabtcf.decoder.TCString
import com.iabtcf.encoder.TCStringEncoder
import com.iabtcf.v2.RestrictionType
import com.liveramp.mobilesdk.tcstring.core.PublisherRestrictionEntry
import com.liveramp.mobilesdk.util.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import segments.PublisherSegmentData

@RunWith(RobolectricTestRunner::class)
class ConsentStringCodecTest {

    /**
     * These are 601 vendor ids: 1 to 600 plus a lone 900, so two ranges cover them.
     */
    private val manyVendors = (1..600).toSet() + 900
    private val restrictions = setOf(
        PublisherRestrictionEntry(2, 1, setOf(8, 9, 10, 44)),
        PublisherRestrictionEntry(7, 0, setOf(3))
    )

    /**
     * Every field the decoder reads back is set here, so each assertion below checks one field's
     * encoding.
     */
    private fun built() = DecodedConsentStringBuilder()
        .created(Instant(1_650_000_000_123L))
        .updated(Instant(1_650_000_100_987L))
        .cmpId(3).cmpVersion(11).consentScreen(4).consentLanguage("de-AT")
        .vendorListVersion(150).policyVersion(4)
        .isServiceSpecific(true).useNonStandardStacks(false)
        .specialFeatures(setOf(1, 2)).purposes(setOf(1, 3, 10)).legIntPurposes(setOf(2, 7))
        .purposeOneTreatment(true).publisherCc("AT")
        .vendorsAllowed(manyVendors).vendorLegIntAllowed(setOf(2, 5, 8))
        .publisherRestrictions(restrictions)
        .publisherSegment(PublisherSegmentData(setOf(1, 2), setOf(3), 0, setOf(2), emptySet()))
        .build()

    @Test
    fun encodedStringDecodesToTheSameFields() {
        val encoded = ConsentStringEncoder().encode(built())
        val core = ConsentStringDecoder().decode(encoded).coreString()

        // The version is never set on the builder, yet 2 is read back.
        assertEquals(2, core.version())
        // Times are cut to tenths of a second, not rounded: 1_650_000_000_123 becomes ...100, and
        // 1_650_000_100_987 becomes ...900.
        assertEquals(1_650_000_000_100L, core.created().toEpochMilli())
        assertEquals(1_650_000_100_900L, core.lastUpdated().toEpochMilli())
        assertEquals(listOf(3, 11, 4, 150, 4), listOf(core.cmpId(), core.cmpVersion(), core.consentScreen(), core.vendorListVersion(), core.policyVersion()))
        // Only the language part of "de-AT" is kept, in upper case.
        assertEquals("DE", core.consentLanguage())
        assertEquals("AT", core.publisherCountryCode())
        assertTrue(core.isServiceSpecific() && core.purposeOneTreatment() && !core.useNonStandardStacks())
        assertEquals(setOf(1, 2), core.specialFeatureOptIns())
        assertEquals(setOf(1, 3, 10), core.purposeConsents())
        assertEquals(setOf(2, 7), core.purposeLegitimateInterests())
        assertEquals(manyVendors, core.vendorConsents())
        assertEquals(setOf(2, 5, 8), core.vendorLegitimateInterests())
        assertEquals(restrictions, core.publisherRestrictions())
        // The publisher segment is decoded separately, and it is non-null because the builder set
        // one.
        val publisher = ConsentStringDecoder().decode(encoded).publisherSegment()!!
        assertEquals(setOf(1, 2), publisher.purposeConsents())
        assertEquals(setOf(3), publisher.purposeLegitimateInterests())
        // The custom purpose consent 2 comes from the fourth argument of PublisherSegmentData.
        assertEquals(setOf(2), publisher.customPurposeConsents())
    }

    @Test
    fun vendorSectionsTakeTheShorterEncoding() {
        val ranges = ConsentStringEncoder().encode(DecodedConsentStringBuilder().vendorsAllowed(manyVendors).build())
        val bitField = ConsentStringEncoder().encode(DecodedConsentStringBuilder().vendorsAllowed(setOf(1, 3, 5, 7)).build())
        // 601 vendors as two ranges fit in a few bytes; as a bit field they would need 900 bits
        assertTrue(ranges, ranges.length < 60)
        // Four ids no higher than 7 need only a short field, so this string stays short as well.
        assertTrue(bitField.length < 60)
        assertEquals(manyVendors, ConsentStringDecoder().decode(ranges).coreString().vendorConsents())
        assertEquals(setOf(1, 3, 5, 7), ConsentStringDecoder().decode(bitField).coreString().vendorConsents())
    }

    @Test
    fun theIabDecoderReadsWhatThisEncoderWrites() {
        // The IAB decoder must accept this encoder's output, and it sees the same truncated update
        // time as the local decoder.
        val tcString = TCString.decode(ConsentStringEncoder().encode(built()))
        assertEquals(1_650_000_100_900L, tcString.lastUpdated.toEpochMilli())
        assertEquals("DE", tcString.consentLanguage)
        assertEquals(150, tcString.vendorListVersion)
        assertEquals(setOf(1, 3, 10), tcString.purposesConsent.toSet())
        assertEquals(manyVendors, tcString.vendorConsent.toSet())
        assertEquals(setOf(2, 5, 8), tcString.vendorLegitimateInterest.toSet())
        val restriction = tcString.publisherRestrictions.first { it.purposeId == 2 }
        // Restriction type 1 from the fixture maps to REQUIRE_CONSENT.
        assertEquals(RestrictionType.REQUIRE_CONSENT, restriction.restrictionType)
        assertEquals(setOf(8, 9, 10, 44), restriction.vendorIds.toSet())
        assertEquals(setOf(1, 2), tcString.pubPurposesConsent.toSet())
        assertEquals(setOf(2), tcString.customPurposesConsent.toSet())
    }

    @Test
    fun aStringOfTheIabEncoderDecodesToItsFields() {
        // This string is written by the IAB encoder, with a disclosed vendors segment and no
        // publisher segment.
        val encoded = TCStringEncoder.newBuilder()
            .version(2)
            .created(java.time.Instant.ofEpochMilli(1_600_000_000_000L))
            .lastUpdated(java.time.Instant.ofEpochMilli(1_600_000_500_000L))
            .cmpId(300).cmpVersion(2).consentScreen(1).consentLanguage("FR")
            .vendorListVersion(48).tcfPolicyVersion(2).publisherCC("DE")
            .addPurposesConsent(1).addPurposesConsent(4).addPurposesLITransparency(2)
            .addSpecialFeatureOptIns(2)
            .addVendorConsent(755).addVendorConsent(1).addVendorLegitimateInterest(32)
            .addDisclosedVendors(1).addDisclosedVendors(755)
            .encode()
        val decoded = ConsentStringDecoder().decode(encoded)
        val core = decoded.coreString()
        assertEquals(1_600_000_500_000L, core.lastUpdated().toEpochMilli())
        assertEquals(listOf(300, 2, 1, 48, 2), listOf(core.cmpId(), core.cmpVersion(), core.consentScreen(), core.vendorListVersion(), core.policyVersion()))
        assertEquals("FR", core.consentLanguage())
        assertEquals(setOf(1, 4), core.purposeConsents())
        assertEquals(setOf(2), core.purposeLegitimateInterests())
        assertEquals(setOf(2), core.specialFeatureOptIns())
        assertEquals(setOf(1, 755), core.vendorConsents())
        assertEquals(setOf(32), core.vendorLegitimateInterests())
        // Service specific is never set on the IAB builder, so it reads false.
        assertFalse(core.isServiceSpecific())
        assertEquals(setOf(1, 755), decoded.disclosedVendorsSegment()!!.vendorIds())
        // No publisher segment was encoded, so its accessor gives null.
        assertNull(decoded.publisherSegment())
    }
}
