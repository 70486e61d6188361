/*
 * Runs the SDK's network-backed repositories under Robolectric against a local consent service
 * stub. Before each test, a new stub is started and its origin is placed in the RetrofitClient
 * system property. After the test, the stub is closed. Each test first reads data while the stub
 * answers. It then switches the property to a closed stub and checks what the same classes return
 * from stored or bundled data. The tests cover configuration, vendor list, translations,
 * geolocation, disclosures and consent logs.
 */
package app.config

import analytics.KinesisRequest
import android.content.Context
import androidx.preference.PreferenceManager
import app.data.PrivacyRepository
import app.vendors.DisclosureFetcher
import app.vendors.VendorDisclosureLoader
import app.vendors.VendorListFetcher
import callbacks.ConsentPreferences
import callbacks.FallbackConfigProvider
import callbacks.VendorListSource
import com.liveramp.mobilesdk.LRPrivacyManagerConfig
import com.liveramp.mobilesdk.model.EventOrigin
import com.liveramp.mobilesdk.model.Purpose
import com.liveramp.mobilesdk.model.VendorList
import com.liveramp.mobilesdk.model.configuration.Configuration
import consentservice.ConsentServiceStub
import geo.GeoLocationFetcher
import java.io.File
import kotlinx.coroutines.runBlocking
import localization.LocalizationRepository
import network.RetrofitClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConsentServiceDataTest {

    /**
     * A getter, so each access reads the current Robolectric application instead of one captured
     * at construction.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var service: ConsentServiceStub

    @Before
    fun startService() {
        service = ConsentServiceStub()
        // The clients below are built with example hosts; the tests expect their answers from this
        // stub, so the property must be set before any fetch.
        System.setProperty(RetrofitClient.SERVICE_ORIGIN, service.origin())
    }

    @After
    fun stopService() = service.close()

    /** Points the SDK at a port nothing listens on. */
    private fun serviceDown() {
        // use closes the second stub as soon as its origin is stored, so the property keeps an
        // address with no listener and later requests fail.
        ConsentServiceStub().use { System.setProperty(RetrofitClient.SERVICE_ORIGIN, it.origin()) }
    }

    /**
     * The configuration handed in has version 0; the offline case at the end of the first test
     * expects exactly that value once no fallback is saved.
     */
    private fun configFetcher(appId: String) = ConfigFetcher(
        RetrofitClient("https://gdpr-wrapper.cmp.example/gdpr/$appId/"), null, FallbackConfigProvider(context),
        LRPrivacyManagerConfig(appId, Configuration("""{"configurationVersion": 0}""".toByteArray()), null)
    )

    /**
     * storage may be null; the last block of the vendor-list test uses that to read the list from
     * VendorListSource alone.
     */
    private fun vendors(storage: PrivacyRepository?) = VendorRepository(
        VendorListFetcher(RetrofitClient("https://vendors.cmp.example/")), storage, VendorListSource(context)
    )

    @Test
    fun configurationIsFetchedAndSavedWithFallbacksWhenMissingOrDown() = runBlocking {
        val fetcher = configFetcher("tabletapp")
        // A successful fetch both exposes version 3 and saves it through FallbackConfigProvider,
        // which the next assertion reads back.
        assertTrue(fetcher.fetchConfiguration())
        assertEquals(3, fetcher.configuration?.configurationVersion)
        assertEquals(3, FallbackConfigProvider(context).load()?.configurationVersion)

        val unknown = configFetcher("unknown-app")
        // An unknown app id makes the fetch report false, yet the configuration still shows
        // version 3, the one saved by the fetch above.
        assertFalse(unknown.fetchConfiguration())
        assertEquals(3, unknown.configuration?.configurationVersion)

        // Clearing the saved fallback before going offline leaves only the version-0 configuration
        // passed to the fetcher, which the fetch reports as true.
        FallbackConfigProvider(context).save(null)
        serviceDown()
        val offline = configFetcher("tabletapp")
        assertTrue(offline.fetchConfiguration())
        assertEquals(0, offline.configuration?.configurationVersion)
    }

    @Test
    fun vendorListIsStoredReadBackOfflineAndChangesAreFlagged() = runBlocking {
        val storage = PrivacyRepository(context)
        val repository = vendors(storage)
        assertEquals(true, repository.fetchVendorList())
        assertEquals("Epsilon Content", repository.getVendor(5)?.name)
        // The first stored list is not flagged as an update.
        assertFalse(storage.preferences.getIsGvlUpdated())

        val served = Configuration.json.decodeFromString(VendorList.serializer(), File("stubs/consentservice/data/v3/vendor-list.json").readText())
        // Adds vendor 6 as a copy of vendor 5 with only the id changed; Map plus a Pair returns a
        // new map, so served is untouched.
        val grown = served.copy(vendors = served.vendors!! + ("6" to served.vendors!!.getValue("5").copy(id = 6)))
        service.replace("/v3/vendor-list.json", Configuration.json.encodeToString(VendorList.serializer(), grown))
        assertEquals(true, repository.fetchVendorList())
        assertTrue(storage.preferences.getIsGvlUpdated())
        // Drops vendor 5 and keeps the new vendor 6, so the stored ids go from 1 to 5 to 1, 2, 3,
        // 4, 6; this change is flagged as well.
        val changed = served.copy(vendors = served.vendors!! - "5" + ("6" to served.vendors!!.getValue("5").copy(id = 6)))
        service.replace("/v3/vendor-list.json", Configuration.json.encodeToString(VendorList.serializer(), changed))
        assertEquals(true, repository.fetchVendorList())
        assertTrue(storage.preferences.getIsGvlUpdated())

        serviceDown()
        val restarted = vendors(PrivacyRepository(context))
        // With a fresh repository and the service down, the fetch reports false, but the list
        // stored by the last fetch above is still read back.
        assertEquals(false, restarted.fetchVendorList())
        assertEquals(listOf(1, 2, 3, 4, 6), restarted.getVendorList()?.vendorsList?.map { it.id })

        val bundled = vendors(null)
        bundled.fetchVendorList()
        assertEquals(1, bundled.getVendorList()?.vendorListVersion)
    }

    @Test
    fun translationAndGeolocationAreRead() = runBlocking {
        val localization = LocalizationRepository(RetrofitClient("https://vendors.cmp.example/"), VendorListSource(context))
        assertTrue(localization.loadTranslations(Configuration(supportedLocales = listOf("en", "de")), "de"))
        // getTranslated reads ConsentConfigHolder.translations, so the loaded lists must be placed
        // there before the assertions.
        ConsentConfigHolder.translations = localization.vendorLists
        assertEquals("Messung der Werbeleistung", Purpose(7, "Measure advertising performance").getTranslated("de").name)
        // French was not loaded, so purpose 7 keeps its English name.
        assertEquals("Measure advertising performance", Purpose(7, "Measure advertising performance").getTranslated("fr").name)

        assertEquals("AT", GeoLocationFetcher(RetrofitClient("https://geo.cmp.example")).fetch()?.country)
        serviceDown()
        assertNull(GeoLocationFetcher(RetrofitClient("https://geo.cmp.example")).fetch())
    }

    @Test
    fun disclosuresAreFetchedStoredAndReadWhenTheFetchFails() = runBlocking {
        val storage = PrivacyRepository(context)
        val repository = vendors(storage).apply { fetchVendorList() }
        val loader = VendorDisclosureLoader(DisclosureFetcher(), storage, repository)
        // Vendor 1 gets two identifiers in served order, and vendor 2 gets null.
        val fetched = loader.loadDisclosures(1)
        assertEquals(listOf("alpha_uid", "alpha_session"), fetched?.map { it.identifier })
        assertNull(loader.loadDisclosures(2))

        val deadline = System.currentTimeMillis() + 5000
        // Polls every 20 ms for up to 5 s until vendor 1's disclosures appear in storage, because
        // the service is cut next and the last read must come from there.
        while (storage.getDisclosures(1) == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        serviceDown()
        assertEquals(fetched, loader.loadDisclosures(1))
    }

    @Test
    fun consentLogsAreSentOrKeptUntilTheNextStart() = runBlocking {
        val storage = PrivacyRepository(context)
        val preferences = ConsentPreferences(PreferenceManager.getDefaultSharedPreferences(context), null)
        preferences.setLiveRampAuditId("audit-1")
        KinesisRequest(null, preferences, null, storage, null, EventOrigin.API).send(RetrofitClient("https://mobile-logs.example/kinesis/streams/"))
        // single fails unless exactly one record reached the consent log stream.
        assertTrue(service.records(KinesisRequest.CONSENT_LOG_STREAM).single().contains("\"auditId\":\"audit-1\""))

        // Saved first because serviceDown overwrites the property, and the pending log must later
        // be sent to this stub.
        val origin = System.getProperty(RetrofitClient.SERVICE_ORIGIN)
        serviceDown()
        KinesisRequest(null, preferences, null, storage, null, EventOrigin.SETTINGS).send(RetrofitClient("https://mobile-logs.example/kinesis/streams/"))
        // With the service down the SETTINGS log is kept in storage instead of being dropped.
        assertEquals(1, storage.getLogs().size)

        System.setProperty(RetrofitClient.SERVICE_ORIGIN, origin)
        // After the origin is restored, the kept log is sent and removed, so storage ends empty.
        storage.sendPendingLogs()
        assertTrue(service.records(KinesisRequest.CONSENT_LOG_STREAM).last().contains("\"origin\":\"SETTINGS\""))
        assertTrue(storage.getLogs().isEmpty())
    }
}
