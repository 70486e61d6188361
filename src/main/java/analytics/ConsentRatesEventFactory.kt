/*
 * Builds a ConsentRatesEvent from the TC string's decoded core segment and the vendor list.
 * Purpose consents are counted as decoded, while vendors are counted only where a listed id
 * appears among the core's vendor consents. The LiveRamp string adds only whether it is non-empty,
 * and the other values pass through. An empty TC string skips decoding, so both granted counts are
 * 0.
 */
package analytics

import app.config.ConfigFetcher
import com.liveramp.mobilesdk.model.ConsentRatesEvent
import com.liveramp.mobilesdk.model.VendorList
import consentstring.ConsentStringDecoder

/**
 * Counts what the TC string grants against what the vendor list lists.
 */
internal object ConsentRatesEventFactory {

    fun create(
        tcString: String,
        lrTcString: String,
        vendorList: VendorList?,
        config: ConfigFetcher?,
        purposeOneTreatment: Int?,
        userAction: Boolean
    ): ConsentRatesEvent {
        val core = tcString.takeIf { it.isNotEmpty() }?.let { ConsentStringDecoder().decode(it).coreString() }
        // Vendors without an id are dropped. For listed ids 1, 2, 3 and core consents {2, 3, 9},
        // the event reads 2 granted of 3, and 9 is ignored.
        val vendorIds = vendorList?.vendorsList?.mapNotNull { it.id }.orEmpty()
        return ConsentRatesEvent(
            core?.purposeConsents()?.size ?: 0,
            vendorList?.purposesList?.size ?: 0,
            vendorIds.count { core?.vendorConsents()?.contains(it) == true },
            vendorIds.size,
            lrTcString.isNotEmpty(),
            config?.configuration?.configurationVersion,
            purposeOneTreatment,
            userAction
        )
    }
}
