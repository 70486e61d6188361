/*
 * Tests ConsentMapper on consent strings built with the local encoder. It covers per-vendor
 * consent checks against a four-vendor list, merging two decoded strings into one consent data
 * object, and comparing a time with a string's last update.
 */
package consent

import com.liveramp.mobilesdk.model.Vendor
import com.liveramp.mobilesdk.model.VendorData
import com.liveramp.mobilesdk.model.VendorList
import com.liveramp.mobilesdk.model.configuration.ConsentDataConfig
import com.liveramp.mobilesdk.model.configuration.Configuration
import com.liveramp.mobilesdk.model.configuration.PublisherConfiguration
import com.liveramp.mobilesdk.tcstring.publishertc.PublisherConsent
import com.liveramp.mobilesdk.util.Instant
import consentstring.ConsentStringDecoder
import consentstring.ConsentStringEncoder
import consentstring.DecodedConsentStringBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import segments.PublisherSegmentData

@RunWith(RobolectricTestRunner::class)
class ConsentMapperTest {

    /**
     * Every string built here carries a publisher segment with purpose 1 consented, which the
     * publisher check in the merge test relies on.
     */
    private fun tcString(updated: Long = 0, vendors: Set<Int> = emptySet(), purposes: Set<Int> = emptySet(),
                         legIntVendors: Set<Int> = emptySet(), legIntPurposes: Set<Int> = emptySet()) =
        ConsentStringEncoder().encode(
            DecodedConsentStringBuilder().updated(Instant(updated))
                .vendorsAllowed(vendors).purposes(purposes)
                .vendorLegIntAllowed(legIntVendors).legIntPurposes(legIntPurposes)
                .publisherSegment(PublisherSegmentData(setOf(1), emptySet(), 0, emptySet(), emptySet()))
                .build()
        )

    private fun decoded(encoded: String) = ConsentStringDecoder().decode(encoded)

    /**
     * Vendor 2 declares a legitimate-interest purpose, and vendor 4 declares no purposes at all.
     */
    private val vendorList = VendorList().apply {
        vendorsList = listOf(
            Vendor(id = 1, purposes = listOf(1, 2)),
            Vendor(id = 2, purposes = listOf(1), legIntPurposes = listOf(7)),
            Vendor(id = 3, purposes = listOf(3)),
            Vendor(id = 4)
        )
    }

    @Test
    fun vendorsAreCheckedAgainstTheirOwnPurposes() {
        val tc = decoded(tcString(vendors = setOf(1, 2, 3), purposes = setOf(1, 2), legIntVendors = setOf(9), legIntPurposes = setOf(7)))
        val answers = ConsentMapper.checkVendorConsents(
            listOf(1, 2, 3, 4, 99).map { VendorData(it, null, null) }, tc, null, null, vendorList
        ).associate { it.vendorId to it.hasConsent }
        // 1: all purposes granted; 2: its legitimate interest is not granted to it; 3: purpose 3
        // not granted; 4: declares nothing, so nothing needs granting; 99: unknown
        assertEquals(mapOf(1 to true, 2 to false, 3 to false, 4 to true, 99 to false), answers)

        // Passing empty lists instead of null turns both answers to false, vendor 1 included, so
        // null and empty lists are not treated alike.
        val declared = ConsentMapper.checkVendorConsents(
            listOf(1, 4).map { VendorData(it, emptyList(), emptyList()) }, tc, null, null, vendorList
        )
        assertEquals(listOf(true, false), declared.map { it.hasConsent })
    }

    @Test
    fun consentDataMergesBothStringsWithTheSecondShifted() {
        // With both strings and the config null there is no consent data at all.
        assertNull(ConsentMapper.buildConsentData(null, null, null))

        val config = Configuration(consentDataConfig = ConsentDataConfig(publisher = PublisherConfiguration(enabled = true, purposes = listOf(1))))
        val data = ConsentMapper.buildConsentData(
            decoded(tcString(vendors = setOf(5), purposes = setOf(3))),
            decoded(tcString(vendors = setOf(5), purposes = setOf(3))),
            config
        )!!
        // Ids from the second string are shifted by 10,000, so vendor 5 appears both as 5 and as
        // 10,005.
        assertEquals(setOf(5, 10_005), data.vendorsAllowed)
        // Purposes from the second string are shifted by 24, so its purpose 3 becomes 27.
        assertEquals(setOf(3, 27), data.purposesAllowed)
        // Purpose 1 is enabled in the config and consented in each string's publisher segment; the
        // expected publisher consent for that is (true, false).
        assertEquals(PublisherConsent(true, false), data.publisherTransparencyConsent)
    }

    @Test
    fun expiryComparesTheLastUpdatedTimes() {
        // 1,000,000 ms is a whole number of tenths of a second, so encoding keeps it exactly.
        val updated = tcString(updated = 1_000_000L)
        // A time 100 ms before the update counts as updated after it; an equal time does not.
        assertTrue(ConsentMapper.isUpdatedAfter(999_900L, updated, null))
        assertFalse(ConsentMapper.isUpdatedAfter(1_000_000L, updated, null))
        // When the first string is null, the second one is compared the same way.
        assertTrue(ConsentMapper.isUpdatedAfter(999_900L, null, updated))
        // An empty string gives false rather than an error.
        assertFalse(ConsentMapper.isUpdatedAfter(0L, "", null))
    }
}
