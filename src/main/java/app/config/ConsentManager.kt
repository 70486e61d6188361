/*
 * Keeps the consent SDK's process-wide state in one singleton and runs its setup. configure stores
 * the local config. initialize then builds the shared repositories and string managers, fetches
 * the remote configuration, decides whether GDPR applies and fetches the vendor list. It finishes
 * by marking the SDK ready and deciding whether to show the privacy UI. The vendor list and
 * configuration getters, giveConsent and revokeAll check sdkReady first and report refusals
 * through the caller's callback. State changes go through dispatchEvent, which updates the status
 * fields at once and forwards the event to the privacy callback on the main thread. Consent
 * choices are applied to two string managers in turn.
 */
package app.config

import analytics.ConsentRatesEventFactory
import analytics.DailyActiveUsersReporter
import android.content.Context
import android.content.Intent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.preference.PreferenceManager
import app.vendors.DisclosureFetcher
import app.vendors.VendorDisclosureLoader
import app.vendors.VendorListFetcher
import audit.AuditIdGenerator
import audit.AuditStore
import callbacks.ConsentPreferences
import callbacks.FallbackConfigProvider
import callbacks.VendorListSource
import com.liveramp.mobilesdk.Error
import com.liveramp.mobilesdk.LRBackgroundObserver
import com.liveramp.mobilesdk.LRConsentStringUpdateCallback
import com.liveramp.mobilesdk.LRPrivacyManagerConfig
import com.liveramp.mobilesdk.ScreenState
import com.liveramp.mobilesdk.events.LREvent
import com.liveramp.mobilesdk.events.LRPrivacyManagerCallback
import com.liveramp.mobilesdk.lrcallbacks.LRCompletionHandlerCallback
import com.liveramp.mobilesdk.lrcallbacks.LRConfigurationCallback
import com.liveramp.mobilesdk.lrcallbacks.LRGlobalVendorListCallback
import com.liveramp.mobilesdk.lrcallbacks.LRPLSyncCallback
import com.liveramp.mobilesdk.model.ConsentData
import com.liveramp.mobilesdk.model.ConsentRatesEvent
import com.liveramp.mobilesdk.model.Disclosure
import com.liveramp.mobilesdk.model.EventOrigin
import com.liveramp.mobilesdk.model.Geolocation
import com.liveramp.mobilesdk.model.VendorConsent
import com.liveramp.mobilesdk.model.VendorData
import com.liveramp.mobilesdk.model.configuration.PublisherConfiguration
import com.liveramp.mobilesdk.ui.PrivacyManagerActivity
import com.liveramp.mobilesdk.util.Constants
import com.liveramp.mobilesdk.util.PreferenceKeys
import com.liveramp.plsdkandroid.LRPreferenceLink
import com.liveramp.plsdkandroid.util.PLSynchronizationStatus
import consent.ConsentMapper
import consent.LogConfigurator
import consent.Logger
import geo.GeoLocationFetcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import app.data.PrivacyRepository
import localization.LocalizationRepository
import network.RetrofitClient
import consentstring.ConsentStringDecoder
import consentstring.ConsentStringEncoder
import tcf.PlSdkInitException
import util.DateProvider
import java.net.MalformedURLException
import java.net.URL
import java.util.Calendar
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal object ConsentManager {


    /* ============================
     * CORE STATE
     * ============================ */

    private var preferences: ConsentPreferences? = null

    /**
     * Shared by the vendor, disclosure and consent-string components, and used by the background
     * task to send pending logs; built once in initComponents.
     */
    private var storage: PrivacyRepository? = null

    /**
     * Source of the global vendor list; the disclosure loader, both string managers, the audit
     * store, saveConsent and the daily active users report all read from it.
     */
    private var vendorRepository: VendorRepository? = null

    /**
     * Holds the remote configuration after fetchConfiguration. GDPR targeting, UI display,
     * preference link sync and language resolution all read configRepository?.configuration, so a
     * missing fetcher or configuration falls through to their null-safe defaults.
     */
    private var configRepository: ConfigFetcher? = null

    private var localizationRepository: LocalizationRepository? = null

    private var disclosureRepository: VendorDisclosureLoader? = null

    /**
     * Manager for the standard consent string, built with false as its first argument; giveConsent
     * and revokeAll update it before liveRampTcStringManager.
     */
    private var tcStringManager: ConsentStringManager? = null

    /**
     * Second manager, built with true as its first argument; it gets the same updates as
     * tcStringManager, always after it.
     */
    private var liveRampTcStringManager: ConsentStringManager? = null

    /**
     * Receives every dispatched event and every reported error; when it is null, notifyLoaded
     * dispatches nothing.
     */
    private var privacyCallback: LRPrivacyManagerCallback? = null

    /**
     * Set by initialize; invoked with true after completeInit, or with false and the exception
     * message when a setup step throws.
     */
    private var completionCallback: LRCompletionHandlerCallback? = null

    /**
     * Kept so that string managers created later by createStringManagers receive the current
     * callback at construction.
     */
    private var consentStringCallback: LRConsentStringUpdateCallback? = null


    /* ============================
     * APP CONTEXT
     * ============================ */

    private var appContext: Context? = null

    /**
     * Null until initialize runs; it then holds the application context, not the context that was
     * passed in.
     */
    fun getAppContext(): Context? {
        return appContext
    }


    /* ============================
     * LIFECYCLE STATE
     * ============================ */

    private var paused: Boolean = false

    /**
     * Turns true only in completeInit and is never reset here; the vendor list, configuration,
     * consent and revoke calls refuse to work while it is false.
     */
    private var sdkReady: Boolean = false


    /* ============================
     * CONFIG / LANGUAGE
     * ============================ */

    private var config: LRPrivacyManagerConfig? = null

    /**
     * Value from setLanguage; resolveLanguage checks it against the configuration's supported
     * locales on each call, not when it is set.
     */
    private var language: String? = null


    /* ============================
     * GDPR FLAGS
     * ============================ */

    private var gdprApplies: Boolean? = null


    /* ============================
     * AUDIT / PROPERTY
     * ============================ */

    private var auditStore: AuditStore? = null

    private var lastUpdateTime: Long? = null

    /**
     * Stored only when the preference-link library reports a successful initialization; syncPlData
     * rejects a sync while it is null or empty.
     */
    private var apiKey: String? = null


    /* ============================
     * UI STATUS
     * ============================ */

    private var visibleState: String? = null

    /**
     * Load status name; the STUB, LOADING and LOADED events move it, and reportError sets it to
     * ERROR.
     */
    private var status: String = ScreenState.STUB.name

    /**
     * Name of the most recent TC_LOADED, CMP_UI_SHOWN or USER_ACTION_COMPLETE event; other events
     * leave it unchanged.
     */
    private var lastEvent: String? = null


    /* ============================
     * BACKGROUND
     * ============================ */

    private var vendorListSource: VendorListSource? = null

    /**
     * Only stored and returned here; no code in this object starts or cancels the job.
     */
    private var updateJob: Job? = null



    /* ============================
     * LIFECYCLE
     * ============================ */

    private val backgroundObserver = LRBackgroundObserver()


    /* ============================
     * COMPONENT INIT
     * ============================ */

    private fun initComponents() {

        // Each component is built only once, so a repeated initialize reuses existing instances.
        // The order matters: storage and vendorListSource must exist before the repositories that
        // take them, vendorRepository before disclosureRepository, and preferences before
        // configRepository. The appContext!! dereferences require initialize to have set
        // appContext, and config!! requires configure to have run first.
        if (preferences == null) {

            // Wraps both the default shared preferences and a named private preferences file of
            // the application context.
            preferences =
                ConsentPreferences(
                    PreferenceManager.getDefaultSharedPreferences(appContext!!),
                    appContext
                        ?.applicationContext
                        ?.getSharedPreferences(
                            "com.liveramp.mobilesdk.preferences",
                            Context.MODE_PRIVATE
                        )
                )
        }

        if (storage == null) {
            storage =
                PrivacyRepository(appContext!!)
        }

        if (vendorListSource == null) {
            vendorListSource =
                VendorListSource(appContext!!)
        }

        if (localizationRepository == null) {

            localizationRepository =
                LocalizationRepository(
                    RetrofitClient(
                        "https://vendors.cmp.example/"
                    ),
                    vendorListSource
                )
        }

        if (vendorRepository == null) {

            vendorRepository =
                VendorRepository(
                    VendorListFetcher(
                        RetrofitClient(
                            "https://vendors.cmp.example/"
                        )
                    ),
                    storage,
                    vendorListSource
                )
        }

        if (disclosureRepository == null) {

            disclosureRepository =
                VendorDisclosureLoader(
                    DisclosureFetcher(),
                    storage,
                    vendorRepository
                )
        }

        if (configRepository == null) {

            // The endpoint path includes config.appId. An empty appId is only rejected later in
            // fetchConfiguration, after this fetcher has already been built with it.
            configRepository =
                ConfigFetcher(
                    RetrofitClient(
                        "https://gdpr-wrapper.cmp.example/gdpr/"
                                + config!!.appId
                                + "/"
                    ),
                    preferences,
                    FallbackConfigProvider(appContext!!),
                    config!!
                )
        }

        // Called without rebuild, so a repeated initialize keeps the existing string managers and
        // audit store.
        createStringManagers()
    }


    /**
     * Measures from the stored last interaction time, which fetchConfiguration refreshes when it
     * ends; zero means no time was ever stored. Example: a time stored eight days ago gives
     * 691200000 ms, which is above the limit, so the result is true.
     */
    private fun isConsentExpired(): Boolean {

        val last =
            preferences!!.getLastUserInteractionTime()

        // Older than seven days (in milliseconds)
        return if (last == 0L)
            true
        else
            (DateProvider.currentDate().time - last) >
                    604800000L
    }



    private fun isUiSuppressed(): Boolean {
        return configRepository
            ?.configuration
            ?.suppressUserInterface == true
    }

    private fun scheduleBackgroundTask() {

        // Runs in its own scope, separate from the init coroutine. The daily active users report
        // and the pending log upload therefore run alongside the configuration fetch, and init
        // neither waits for them nor cancels them.
        CoroutineScope(Dispatchers.Default)
            .launch {
                sendDailyActiveUsers()
                storage?.sendPendingLogs()
            }
    }

    /* ============================
     * FINISH INIT
     * ============================ */

    @ExperimentalSerializationApi
    private fun finishInit() {

        // Started before the configuration and vendor list fetches below, so the report uses
        // whatever configuration and vendor list exist when it runs.
        scheduleBackgroundTask()

        // The audit id is generated here only when it is missing or empty; regenerateAuditId
        // always makes a new one. Generating it also dispatches AUDIT_ID_CHANGED.
        if (preferences?.getLiveRampAuditId().isNullOrEmpty()) {

            generateAuditId()
        }

        // The order matters: the GDPR check and completeInit read the configuration fetched first.
        // If fetchConfiguration throws, the later steps never run, sdkReady stays false and the
        // completion callback gets the error. The vendor list result is not checked before
        // completeInit.
        CoroutineScope(Dispatchers.Main)
            .launch {

                try {

                    fetchConfiguration()

                    determineGdprApplicabilityAsync()

                    fetchGlobalVendorList()

                    completeInit()

                } catch (e: Exception) {

                    // Any Exception thrown by the four steps ends init here, and the exception's
                    // message becomes the error text.
                    completionCallback
                        ?.invoke(false, Error(e.message))
                }
            }
    }


    /* ============================
     * ANDROID LIFECYCLE
     * ============================ */

    private fun registerLifecycleObserver() {

        // Removing the observer before adding it keeps a single registration when initialize is
        // called more than once.
        ProcessLifecycleOwner.get()
            .lifecycle
            .removeObserver(backgroundObserver)

        ProcessLifecycleOwner.get()
            .lifecycle
            .addObserver(backgroundObserver)
    }


    /* ============================
     * CONFIGURATION
     * ============================ */

    private suspend fun fetchConfiguration() {

        preferences?.setIsConfigurationUpdated(false)

        // Checked here rather than in configure. A missing appId therefore fails init twice over:
        // reportError fires, and the thrown exception becomes a false completion callback in
        // finishInit.
        if (config?.appId.isNullOrEmpty()) {

            reportError(Error("No appId provided!"))

            throw IllegalArgumentException("No appId provided!")
        }

        Logger.d(
            this,
            "Fetching configuration..."
        )

        // A missing fetcher counts as a failed fetch.
        val fetched =
            configRepository?.fetchConfiguration() ?: false

        // A stale cached configuration is not accepted when the fetch failed
        if (!fetched && isConsentExpired()) {

            reportError(Error("Failed to validate. Provide valid appId!"))

            throw IllegalArgumentException("Failed to validate. Provide valid appId!")
        }

        // When the fetch failed but the stored time is within the seven-day window, setup
        // continues with whatever configuration the fetcher already holds.
        val configuration =
            configRepository?.configuration

        // Logging is switched on only when the configuration explicitly enables it; a null
        // configuration switches it off.
        LogConfigurator.configure(
            configuration?.logging == true
        )

        // Publishes the configuration, translations and localization to ConsentConfigHolder; the
        // localization is resolved for the same language used to load the translations.
        ConsentConfigHolder.configuration = configuration

        // Resolved after configRepository holds the configuration, because resolveLanguage reads
        // the supported and default locales from it.
        val selectedLanguage =
            resolveLanguage()

        localizationRepository?.loadTranslations(configuration, selectedLanguage)

        ConsentConfigHolder.translations = localizationRepository?.vendorLists.orEmpty()

        ConsentConfigHolder.localization = LocalizationRepository.findLocalization(selectedLanguage, configuration)

        Logger.d(
            this,
            "Fetching configuration successfully finished"
        )

        // Written after both a fresh fetch and an accepted fallback, which restarts the seven-day
        // window that isConsentExpired checks.
        preferences?.setLastUserInteractionTime(
            DateProvider.currentDate().time
        )
    }


    /* ============================
     * GDPR LOGIC
     * ============================ */

    private suspend fun determineGdprApplicabilityAsync() {

        // Only allCountries decides here. When it is null, gdprApplies stays null and setGdprFlag
        // is not called, so the stored flag keeps its earlier value.
        gdprApplies =
            configRepository?.configuration?.geoTargeting?.allCountries

        Logger.d(
            this,
            "GDPR applies from configuration(allCountries): $gdprApplies"
        )

        if (gdprApplies == null) return

        if (gdprApplies == true) {

            setGdprFlag(true)

        } else {

            // The geolocation lookup runs only when the configuration targets specific countries;
            // a failed lookup (null) is treated as GDPR applying.
            val geo = GeoLocationFetcher(
                RetrofitClient(
                    "https://geo.cmp.example"
                )
            ).fetch()

            if (geo != null) {

                Logger.d(
                    this,
                    "Your country and region is: $geo"
                )

                applyGeoTargeting(geo)

            } else {

                setGdprFlag(true)
            }
        }
    }

    /**
     * Example: with countries [DE, FR] and includeSelection true, a user in FR gives true. With
     * includeSelection false, the same user gives false and a user in US gives true. If countries
     * or includeSelection is missing, no flag is set.
     */
    private fun applyGeoTargeting(
        geolocation: Geolocation
    ) {

        val geoTargeting =
            configRepository
                ?.configuration
                ?.geoTargeting ?: return

        val countries =
            geoTargeting.countries ?: return

        val include =
            configRepository
                ?.configuration
                ?.geoTargeting
                ?.includeSelection ?: return

        if (include) {

            setGdprFlag(
                geolocation.country in countries
            )

        } else {

            setGdprFlag(
                geolocation.country !in countries
            )
        }
    }

    /**
     * Stores 1 or 0 as the GDPR-applies preference; only the false case fires an event,
     * NOT_SUBJECT_TO_GDPR.
     */
    private fun setGdprFlag(value: Boolean) {

        Logger.d(
            this,
            "GDPR applies is $value"
        )

        preferences?.setGdprApplies(
            if (value) 1 else 0
        )

        if (!value) {

            dispatchEvent(LREvent.NOT_SUBJECT_TO_GDPR)
        }
    }


    /* ============================
     * EVENTS
     * ============================ */

    private fun notifyLoaded(
        tcSdkResurface: Boolean
    ) {

        // Without a privacy callback neither event is dispatched, so status is not moved to
        // LOADED.
        if (privacyCallback == null) return

        // TC_LOADED is sent only when a consent string is already stored and no resurface is
        // required; LOADED always follows.
        if (
            preferences?.getTcString() != null &&
            !tcSdkResurface
        ) {

            dispatchEvent(
                LREvent.TC_LOADED
            )
        }

        dispatchEvent(
            LREvent.LOADED
        )
    }


    /* ============================
     * UI DECISION
     * ============================ */

    private fun determineShowUi(
        tcSdkResurface: Boolean
    ) {

        Logger.d(
            this,
            "UI should be resurfaced value: $tcSdkResurface"
        )

        // When a resurface is required, the UI is shown automatically only if the configuration
        // does none of three things: suppress the UI, disable the automatic consent wall, or
        // disable the notice. Otherwise the host is told through SHOULD_PRESENT_CONSENT_WALL. A
        // null configuration makes all three checks false, so the UI is shown.
        if (tcSdkResurface) {

            val config =
                configRepository
                    ?.configuration

            Logger.d(
                this,
                "Suppress UI: ${config?.suppressUserInterface}"
            )

            Logger.d(
                this,
                "Automatically display consent wall: " +
                        "${config?.automaticallyDisplayConsentWall}"
            )

            if (
                configRepository
                    ?.configuration
                    ?.suppressUserInterface == true ||
                configRepository
                    ?.configuration
                    ?.automaticallyDisplayConsentWall == false ||
                configRepository
                    ?.configuration
                    ?.displayNotice == false
            ) {

                dispatchEvent(
                    LREvent.SHOULD_PRESENT_CONSENT_WALL
                )

            } else {

                // rebuild is false, so the current string managers are kept.
                showPrivacyUi(
                    object : LRCompletionHandlerCallback {
                        override fun invoke(success: Boolean, error: Error?) {
                            // Result of the automatic display is not needed
                        }
                    },
                    false
                )
            }

        } else {

            // No resurface is needed; DISABLED sets visibleState without showing anything.
            dispatchEvent(
                LREvent.DISABLED
            )
        }
    }

    /* ============================
     * PUBLIC API
     * ============================ */

    fun isSdkReady(): Boolean {

        return sdkReady
    }

    /**
     * paused is only stored and read here; nothing in this object changes its behaviour based on
     * the flag.
     */
    fun isPaused(): Boolean {

        return paused
    }

    fun setPaused(value: Boolean) {

        paused = value
    }

    /**
     * Returns the fetch result, or null when no repository exists. In every case it copies the
     * repository's current list into ConsentConfigHolder, so a failed fetch still publishes
     * whatever list the repository holds.
     */
    private suspend fun fetchGlobalVendorList(): Boolean? {

        Logger.d(
            this,
            "Fetching global vendor list..."
        )

        preferences?.setGvlUpdated(false)

        return vendorRepository
            ?.fetchVendorList()
            .also { ConsentConfigHolder.vendorList = vendorRepository?.getVendorList() }
    }

    private fun completeInit() {

        // Set before notifyLoaded and determineShowUi, so LOADED handlers and an automatically
        // shown UI can call the methods that check sdkReady.
        sdkReady = true

        // One isConsentRequired result drives both the TC_LOADED choice and the UI decision.
        val update =
            isConsentRequired()

        notifyLoaded(update)

        determineShowUi(update)

        // Invoked after the UI decision, so the host learns of success after any automatic display
        // has been queued on the main thread.
        completionCallback
            ?.invoke(true, null)
    }


    /* ============================
     * UI ACTIONS
     * ============================ */

    fun showPrivacyUi(
        callback: LRCompletionHandlerCallback,
        rebuild: Boolean = false
    ) {

        // Without a context the call returns and callback is never invoked.
        if (appContext == null) {
            return
        }

        CoroutineScope(Dispatchers.Main)
            .launch {

                // rebuild recreates both string managers and the audit store before the screen
                // opens.
                if (rebuild) {

                    createStringManagers(true)
                }

                // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                // non-activity context such as the application context.
                appContext?.startActivity(
                    Intent(appContext, PrivacyManagerActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )

                dispatchEvent(LREvent.CMP_UI_SHOWN)

                // Success is reported as soon as the start request is made; the callback does not
                // wait for the user.
                callback.invoke(true, null)
            }
    }


    /* ============================
     * VENDOR LIST / CONFIGURATION
     * ============================ */

    fun getGlobalVendorList(
        callback: LRGlobalVendorListCallback
    ) {

        // A refusal is reported twice: to the privacy callback through reportError, which also
        // sets status to ERROR, and to the caller.
        if (!sdkReady) {

            reportError(
                Error("Error while fetching global vendor list. SDK not ready yet.")
            )

            callback.invoke(
                null,
                Error("Error while fetching global vendor list. SDK not ready yet.")
            )

            return
        }

        // After readiness the list can still be null if the fetch failed; no error is raised in
        // that case.
        callback.invoke(
            vendorRepository?.getVendorList(),
            null
        )
    }

    fun getConfiguration(
        callback: LRConfigurationCallback
    ) {

        // Same gating as getGlobalVendorList; the configuration returned can be the fallback that
        // fetchConfiguration accepted within the seven-day window.
        if (!sdkReady) {

            reportError(
                Error(
                    "Configuration can not be fetched until SDK is ready."
                )
            )

            callback.invoke(
                null,
                Error(
                    "Configuration can not be fetched until SDK is ready."
                )
            )

            return
        }

        callback.invoke(
            configRepository?.configuration,
            null
        )
    }

    /* ============================
     * LANGUAGE / USER
     * ============================ */

    fun setLanguage(languageCode: String) {

        language = languageCode
    }

    fun resolveLanguage(): String {

        val config =
            configRepository?.configuration

        // A blank or one-character request uses the configuration default, or "en" when there is
        // no configuration.
        if (
            language.isNullOrBlank() ||
            language!!.length < 2
        ) {

            return config?.defaultLocale
                ?: "en"
        }

        val supported =
            config?.supportedLocales

        // Accepts an exact match or a match on the first two characters, and then returns the full
        // requested value. Example: with supported [de, fr], de-AT passes on de and is returned as
        // de-AT, while it-IT falls back to the default. A null supported list always falls back.
        if (
            supported == null ||
            (
                    language !in supported &&
                            language!!.substring(0, 2)
                                    !in supported
                    )
        ) {

            Logger.w(
                this,
                "Provided language($language) not " +
                        "supported, falling back to default language."
            )

            return config?.defaultLocale
                ?: "en"
        }

        return language ?: "en"
    }

    /**
     * Same as resolveLanguage, so each call with an unsupported language also logs a warning.
     */
    fun getLanguage(): String {

        return resolveLanguage()
    }

    /* ============================
     * TIMESTAMP / CONSENT CHECKS
     * ============================ */

    private fun isConsentRequired(): Boolean {

        // Requires initComponents to have run, since preferences is dereferenced with !!.
        return ConfigurationChecker
            .isResurfaceNeeded(
                configRepository?.configuration,
                preferences!!
            )
    }

    /**
     * Delegates to ConsentMapper with the stored last interaction time (0 when preferences is
     * missing) and both stored consent strings.
     */
    fun isConsentValid(): Boolean {

        return ConsentMapper.isUpdatedAfter(
            preferences
                ?.getLastUserInteractionTime() ?: 0L,
            preferences
                ?.getTcString(),
            preferences
                ?.getLiveRampTcString()
        )
    }

    fun saveConsent() {

        // The order is: flush pending values, remove keys, clear publisher restrictions, then
        // write the new values.
        preferences
            ?.flushPendingValues()

        // The GDPR flag, app id time and audit id survive the reset
        preferences
            ?.removeKeys(
                PreferenceKeys
                    .ConsentKey
                    .values()
                    .filter {

                        it != PreferenceKeys
                            .ConsentKey
                            .IABTCF_GDPR_APPLIES_KEY
                    }
                    .map {

                        it.value
                    }
                    .toSet() +

                        PreferenceKeys
                            .LiveRampKey
                            .values()
                            .filter {

                                it != PreferenceKeys
                                    .LiveRampKey
                                    .APP_ID_TIME &&

                                        it != PreferenceKeys
                                    .LiveRampKey
                                    .LIVE_RAMP_AUDIT_ID_KEY
                            }
                            .map {

                                it.value
                            }
                            .toSet()
            )

        preferences
            ?.clearPublisherRestrictions()

        // cmpSdkId and policyVersion are null when the configuration or vendor list is missing;
        // purposeOneTreatment is written as 1 or 0 from the configuration.
        preferences
            ?.saveConsent(
                cmpSdkId = configRepository
                    ?.configuration
                    ?.cmpId,
                cmpSdkVersion = PreferenceKeys
                    .Defaults
                    .defaultCmpSdkVersion(),
                policyVersion = vendorRepository
                    ?.getVendorList()
                    ?.tcfPolicyVersion,
                publisherCC = "AA",
                purposeOneTreatment = if (isPurposeOneTreatment()) 1 else 0
            )

        // Zero never equals a day of the year (1 to 366), so isDailyRefreshNeeded returns true
        // afterwards.
        preferences
            ?.setDailyActiveUsers(0)

        // A missing configuration version is stored as 0.
        preferences
            ?.setLiveRampTcfConfigVersion(
                configRepository
                    ?.configuration
                    ?.configurationVersion ?: 0
            )

        // Replaces both string managers and the audit store after the new values are stored.
        createStringManagers(true)
    }

    /**
     * The callback is forwarded in a launched main-thread coroutine, while the state fields in the
     * when below change right away on the calling thread. So, when called on the main thread, the
     * getters show the new state before the host's eventFired runs.
     */
    fun dispatchEvent(event: LREvent) {

        CoroutineScope(Dispatchers.Main)
            .launch {

                dispatchEventTask(event)
            }

        // Events not listed, such as AUDIT_ID_CHANGED, NOT_SUBJECT_TO_GDPR and
        // SHOULD_PRESENT_CONSENT_WALL, only reach the callback.
        when (event) {

            LREvent.TC_LOADED -> {

                lastEvent = LREvent
                    .TC_LOADED
                    .name

                // TC_LOADED, CMP_UI_SHOWN and USER_ACTION_COMPLETE each launch a second coroutine
                // that only logs.
                CoroutineScope(Dispatchers.Main)
                    .launch {

                        tcLoadedTask()
                    }
            }

            LREvent.CMP_UI_SHOWN -> {

                visibleState = ScreenState
                    .VISIBLE
                    .name

                lastEvent = LREvent
                    .CMP_UI_SHOWN
                    .name

                CoroutineScope(Dispatchers.Main)
                    .launch {

                        cmpUiShownTask()
                    }
            }

            LREvent.USER_ACTION_COMPLETE -> {

                visibleState = ScreenState
                    .HIDDEN
                    .name

                lastEvent = LREvent
                    .USER_ACTION_COMPLETE
                    .name

                CoroutineScope(Dispatchers.Main)
                    .launch {

                        userActionCompleteTask()
                    }
            }

            LREvent.STUB -> {

                status = ScreenState
                    .STUB
                    .name
            }

            LREvent.LOADING -> {

                status = ScreenState
                    .LOADING
                    .name
            }

            LREvent.LOADED -> {

                status = ScreenState
                    .LOADED
                    .name
            }

            // DISABLED changes visibleState, not status.
            LREvent.DISABLED -> {

                visibleState = ScreenState
                    .DISABLED
                    .name
            }

            else -> {
            }
        }
    }


    private suspend fun dispatchEventTask(
        event: LREvent
    ) {

        Logger.d(
            this,
            "Dispatching event $event"
        )

        privacyCallback?.eventFired(event)
    }

    private suspend fun tcLoadedTask() {

        Logger.d(this, "TC loaded")
    }

    private suspend fun cmpUiShownTask() {

        Logger.d(this, "CMP UI shown")
    }

    private suspend fun userActionCompleteTask() {

        Logger.d(this, "User action complete")
    }


    /* ============================
     * CALLBACK SYNC
     * ============================ */

    @ExperimentalSerializationApi
    suspend fun initPlSdk(
        apiKey: String
    ): Boolean =
        suspendCoroutine { cont ->

            getAppContext()?.let {

                // Suspends the caller until the preference-link library reports its result; that
                // Boolean is returned, and the API key is stored only on success.
                try {

                    LRPreferenceLink
                        .initialize(
                            it
                        ) { initialized, _ ->

                            if (initialized) {

                                ConsentManager.apiKey = apiKey
                            }

                            cont.resume(initialized)
                        }

                } catch (e: Exception) {

                    Logger.e(
                        this,
                        "PL SDK initialization failed " +
                                "with an error:" +
                                e.localizedMessage
                    )

                    // A synchronous throw from the library's initialize is logged and rethrown as
                    // PlSdkInitException, which syncPlData turns into false.
                    throw PlSdkInitException(
                        "PL SDK initialization failed " +
                                "with an error:" +
                                e.localizedMessage
                    )
                }
            }
        }

    /**
     * Suspends until syncPlData resumes the continuation, and returns the same callback object it
     * was given.
     */
    @ExperimentalSerializationApi
    suspend fun syncPl(
        callback: LRPLSyncCallback
    ): LRPLSyncCallback =
        suspendCoroutine { cont ->

            syncPlData(
                cont,
                callback
            )
        }

    /**
     * Checks run in this order: preference link enabled, API key present, identifying value set,
     * identifying field set. The first failing check invokes the callback with FAILURE and resumes
     * the continuation, so a suspended syncPl returns in each of these cases. A null continuation
     * lets this be called without suspending.
     */
    @ExperimentalSerializationApi
    fun syncPlData(
        continuation: Continuation<LRPLSyncCallback>?,
        callback: LRPLSyncCallback,
        tcSdkResurface: Boolean = false
    ) {

        val preferenceLinkEnabled =
            configRepository
                ?.configuration
                ?.preferenceLink
                ?.enabled == true

        if (preferenceLinkEnabled) {

            Logger.d(
                this,
                "Syncing data for user started..."
            )

            if (apiKey.isNullOrEmpty()) {

                Logger.e(
                    this,
                    "API KEY should not be null or empty"
                )

                callback.invoke(
                    null,
                    PLSynchronizationStatus.FAILURE,
                    Error(
                        "API KEY should not be null or empty"
                    )
                )

                continuation?.resume(callback)

                return
            }

            // The identifying value comes from the local config set by identifyUser, while the
            // identifying field (checked below) comes from the fetched configuration.
            if (
                config?.plConfiguration
                    ?.identifyingValue == null
            ) {

                Logger.e(
                    this,
                    "Identifying value should not be " +
                            "null or empty"
                )

                callback.invoke(
                    null,
                    PLSynchronizationStatus.FAILURE,
                    Error(
                        "Identifying value should not be " +
                                "null or empty"
                    )
                )

                continuation?.resume(callback)

                return
            }

            val field =
                configRepository
                    ?.configuration
                    ?.preferenceLink
                    ?.identifyingField

            if (field.isNullOrEmpty()) {

                Logger.e(
                    this,
                    "Identifying field should " +
                            "not be null or empty"
                )

                callback.invoke(
                    null,
                    PLSynchronizationStatus.FAILURE,
                    Error(
                        "Identifying field should " +
                                "not be null or empty"
                    )
                )

                continuation?.resume(callback)

                return
            }

            // Once all checks pass, the callback receives FAILURE only when initPlSdk returns
            // false or throws PlSdkInitException; the continuation is resumed in both outcomes.
            CoroutineScope(Dispatchers.Main)
                .launch {

                    val initialized = try { initPlSdk(apiKey.orEmpty()) } catch (e: PlSdkInitException) { false }

                    if (!initialized) {
                        callback.invoke(null, PLSynchronizationStatus.FAILURE, Error("PL SDK initialization failed"))
                    }

                    continuation?.resume(callback)
                }

        } else {

            Logger.w(
                this,
                "Cross device consent sync is not " +
                        "enabled! If you want to enable it " +
                        "change the settings in console."
            )

            callback.invoke(
                null,
                PLSynchronizationStatus.FAILURE,
                Error(
                    "Cross device consent sync is not " +
                            "enabled! If you want to enable it " +
                            "change the settings in console."
                )
            )

            continuation?.resume(callback)
        }
    }


    /* ============================
     * USER / AUDIT
     * ============================ */

    suspend fun identifyUser(
        value: Any?,
        tcSdkResurface: Boolean = false
    ) {

        // A null value is only logged; nothing is stored.
        if (value == null) {

            Logger.e(
                this,
                "Unable to identify user, please add user id value."
            )

            return
        }

        // Only String, Int and Long are accepted; identifyUserTask stores the type name together
        // with the id.
        val type =
            when (value) {

                is String -> "String"
                is Int -> "Int"
                is Long -> "Long"

                else -> {

                    Logger.e(
                        this,
                        "Unable to identify user - " +
                                "invalid ID type, please add " +
                                "user with String or Number ID."
                    )

                    return
                }
            }

        val previous =
            preferences
                ?.getUserId()

        // The new value goes into the local config before the comparison below, so syncPlData sees
        // it even when the stored id is not updated.
        config?.plConfiguration
            ?.identifyingValue =
            value

        // The stored id is replaced only when a previous id exists and is either empty or
        // different from value; with no stored id (null) this branch is skipped. Example: stored
        // "a" with value "b" saves "b", but nothing stored with value "b" saves nothing.
        if (
            (previous is String &&
                    previous.isEmpty()) ||
            (previous != null && previous != value)
        ) {

            // Saving and rebuilding run on the IO dispatcher, and the UI decision after it runs
            // back on the caller's context.
            withContext(Dispatchers.IO) {

                identifyUserTask(
                    value,
                    type,
                    tcSdkResurface
                )
            }

            // With tcSdkResurface false this always dispatches DISABLED.
            determineShowUi(
                tcSdkResurface &&
                        isConsentRequired()
            )
        }
    }

    /**
     * Rebuilds the string managers only when tcSdkResurface is true; otherwise the existing ones
     * are kept, or created if missing.
     */
    private fun identifyUserTask(
        value: Any,
        type: String,
        tcSdkResurface: Boolean
    ) {

        preferences?.saveUserId(value.toString(), type)

        createStringManagers(
            rebuild = tcSdkResurface
        )
    }


    /* ============================
     * VENDOR CONSENTS
     * ============================ */

    fun getConsentQueryParams(): List<String> {

        // Each parameter is the key's value text directly followed by the stored value, and keys
        // whose value is null are dropped. The daily active users entry is a Boolean and never
        // null, so it is always present; it is true only when the stored day equals today's day of
        // the year.
        return Constants
            .ConsentPreferenceKey
            .values()
            .mapNotNull { key ->

                when (key) {

                    Constants
                        .ConsentPreferenceKey
                        .IABTCF_TCString ->

                        preferences
                            ?.getTcString()

                    Constants
                        .ConsentPreferenceKey
                        .LR_TCString ->

                        preferences
                            ?.getLiveRampTcString()

                    Constants
                        .ConsentPreferenceKey
                        .IABTCF_AddtlConsent ->

                        preferences
                            ?.getAddtlConsent()

                    // Milliseconds become whole seconds: 1234567890123 ms gives "1234567890".
                    Constants
                        .ConsentPreferenceKey
                        .LR_lastShownTime ->

                        preferences
                            ?.getLastUserInteractionTime()
                            ?.div(1000)

                    Constants
                        .ConsentPreferenceKey
                        .LR_auditId ->

                        preferences
                            ?.getLiveRampAuditId()

                    Constants
                        .ConsentPreferenceKey
                        .LR_daily_active_users ->

                        preferences != null &&
                                preferences?.getDailyActiveUsers() ==
                                Calendar.getInstance()
                                    .get(Calendar.DAY_OF_YEAR)

                    Constants
                        .ConsentPreferenceKey
                        .LR_TCF_configVersion ->

                        preferences
                            ?.getLiveRampTcfConfigVersion()
                }

                    ?.let {

                        key.value + it
                    }
            }
    }

    @Throws(
        MalformedURLException::class
    )
    /**
     * Joins the parameters with '&' and adds them after '?' when the URL has no query, or after
     * '&' when it has one. Example: params a1 and b2 on a URL without a query give base?a1&b2, and
     * with the existing query x=1 they give base?x=1&a1&b2. An empty parameter list still adds a
     * trailing '?' or '&'.
     */
    fun appendQueryParams(
        url: URL
    ): URL {

        var baseUrl =
            url.toString()

        val query =
            getConsentQueryParams()

        val queryParams =
            StringBuilder()

        query.forEachIndexed {
                index, param ->

            if (index > 0) {

                queryParams.append('&')
            }

            queryParams
                .append(param)
        }

        val existing =
            url.query

        baseUrl =
            if (
                existing == null ||
                existing.isEmpty()
            )
                "$baseUrl?$queryParams"
            else
                "$baseUrl&$queryParams"

        return URL(baseUrl)
    }

    /**
     * Compares the stored day with today's day of the year. Both -1 and the 0 written by
     * saveConsent differ from every real day, so both give true. Example: stored 45 on day 46
     * gives true. The year is not compared, so the same day a year later gives false.
     */
    fun isDailyRefreshNeeded(): Boolean {

        val current =
            Calendar
                .getInstance()
                .get(
                    Calendar.DAY_OF_YEAR
                )

        return when {

            preferences
                ?.getDailyActiveUsers() ==
                    -1 -> true

            preferences
                ?.getDailyActiveUsers() !=
                    current -> true

            else -> false
        }
    }


    /* ============================
     * AUDIT ID
     * ============================ */

    private fun generateAuditId() {

        // AuditIdUpdater is given the preferences, and AUDIT_ID_CHANGED is dispatched only after
        // it returns.
        AuditIdUpdater()
            .update(preferences)

        dispatchEvent(
            LREvent.AUDIT_ID_CHANGED
        )

        Logger.d(
            this,
            "Audit id generated."
        )
    }

    /**
     * Unlike finishInit, which only fills in a missing id, this always runs the generator.
     */
    fun regenerateAuditId() {

        generateAuditId()
    }


    /* ============================
     * ERROR
     * ============================ */

    private fun reportError(
        error: Error
    ) {

        // status becomes ERROR at once; logging and didReceiveError run later on the main thread.
        CoroutineScope(Dispatchers.Main)
            .launch {

                reportErrorTask(error)
            }

        status = ScreenState
            .ERROR
            .name
    }

    private suspend fun reportErrorTask(
        error: Error
    ) {

        Logger.e(
            this,
            error.message ?: ""
        )

        privacyCallback?.didReceiveError(error)
    }


    /* ============================
     * DATA SILENTLY
     * ============================ */

    fun updateDataSilently() {

        // Only the GDPR decision is rerun, using the configuration already held; the configuration
        // and vendor list are not fetched again.
        Logger.d(
            this,
            "Updating data silently..."
        )

        CoroutineScope(Dispatchers.Main)
            .launch {

                determineGdprApplicabilityAsync()
            }
    }


    /* ============================
     * DAILY ACTIVE USERS
     * ============================ */

    suspend fun sendDailyActiveUsers() {

        // Builds a new reporter on every call with the current preferences, configuration fetcher,
        // storage and vendor list; preferences is passed both to the constructor and to send.
        DailyActiveUsersReporter(
            preferences,
            configRepository,
            storage,
            vendorRepository?.getVendorList()
        ).send(
            RetrofitClient(
                "https://gdpr-mobile-dau-prod.cmp.example/kinesis/streams/"
            ),
            preferences
        )
    }


    /* ============================
     * GETTERS / SETTERS
     * ============================ */

    fun setUpdateJob(job: Job?) {

        updateJob = job
    }

    fun getUpdateJob(): Job? {

        return updateJob
    }

    /**
     * Reads the stored id, not config.plConfiguration.identifyingValue, so it shows the last saved
     * id rather than the last value passed to identifyUser.
     */
    fun getIdentifyingValueOrNull():
            Any? {

        return preferences
            ?.getUserId()
    }

    fun getVisibleState(): String? {

        return visibleState
    }

    fun getLastEvent(): String? {

        return lastEvent
    }

    fun getConsentStatus():
            String {

        return status
    }

    fun getSdkVersion(): String {

        return "1.1.11"
    }

    /**
     * Clears only the stored id; the identifying value in the local config stays set.
     */
    fun clearUserId() {

        preferences
            ?.clearUserId()
    }

    fun refreshPreferences() {

        preferences
            ?.loadAll()
    }

    fun getTcString(): String? {

        return preferences
            ?.getTcString()
    }

    fun getLrTcString(): String? {

        return preferences
            ?.getLiveRampTcString()
    }

    /**
     * Not gated on sdkReady; before createStringManagers has run, both managers are null and the
     * mapper receives null for both decoded consents.
     */
    fun getConsentData(): ConsentData? {

        return ConsentMapper
            .buildConsentData(
                tcStringManager
                    ?.decodedConsent,
                liveRampTcStringManager
                    ?.decodedConsent,
                configRepository
                    ?.configuration
            )
    }

    /**
     * Missing consent strings are passed as empty text rather than null, and the final argument is
     * always true.
     */
    fun buildConsentRatesEvent():
            ConsentRatesEvent {

        return ConsentRatesEventFactory
            .create(
                preferences
                    ?.getTcString() ?: "",
                preferences
                    ?.getLiveRampTcString() ?: "",
                vendorRepository
                    ?.getVendorList(),
                configRepository,
                preferences
                    ?.getPurposeOneTreatment(),
                true
            )
    }

    /**
     * Delegates to the disclosure loader; the result is null when initComponents has not run.
     */
    suspend fun getDisclosures(
        vendorId: Int
    ): List<Disclosure>? {

        return disclosureRepository
            ?.loadDisclosures(vendorId)
    }

    fun getAdditionalConsent():
            String? {

        return preferences
            ?.getAddtlConsent()
    }

    fun getPublisherConfig():
            PublisherConfiguration? {

        return configRepository
            ?.configuration
            ?.consentDataConfig
            ?.publisher
    }

    /**
     * False when the configuration or the flag is missing; saveConsent stores this as 1 or 0.
     */
    fun isPurposeOneTreatment():
            Boolean {

        return configRepository
            ?.configuration
            ?.consentDataConfig
            ?.purposeOneTreatment
            ?: false
    }

    fun getAuditId(): String? {

        return preferences
            ?.getLiveRampAuditId()
    }

    /**
     * Reads the local config passed to configure, not the fetched configuration; the result is
     * null before configure or when plConfiguration is null.
     */
    fun getAdditionalData():
            HashMap<String, Any>? {

        return config
            ?.plConfiguration
            ?.additionalData
    }


    /* ============================
     * SETUP
     * ============================ */

    fun setPrivacyCallback(
        callback: LRPrivacyManagerCallback
    ) {

        privacyCallback =
            callback
    }

    fun removePrivacyCallback() {

        privacyCallback = null
    }

    /**
     * The callback is stored as well, so managers rebuilt later by createStringManagers receive it
     * too.
     */
    fun setConsentStringCallback(
        callback: LRConsentStringUpdateCallback
    ) {

        consentStringCallback =
            callback

        tcStringManager
            ?.callback = callback

        liveRampTcStringManager
            ?.callback = consentStringCallback
    }

    /**
     * The stored callback is cleared first, so both managers end up with null.
     */
    fun removeConsentStringCallback() {

        consentStringCallback = null

        tcStringManager
            ?.callback = null

        liveRampTcStringManager
            ?.callback = consentStringCallback
    }

    /**
     * Has no effect before configure or when the local config has no plConfiguration.
     */
    fun setAdditionalData(
        data: HashMap<String, Any>
    ) {

        config?.plConfiguration?.additionalData = data
    }


    /* ============================
     * GIVE CONSENT
     * ============================ */

    fun giveConsent(
        callback: LRCompletionHandlerCallback,
        consentData: ConsentData?,
        consentScreen: Int?,
    ) {

        // Refused at once before readiness; otherwise the work runs later on the main thread and
        // this call returns immediately.
        if (!sdkReady) {

            callback.invoke(
                false,
                Error(
                    "Not able to give consent," +
                            " until SDK is ready."
                )
            )

            return
        }

        CoroutineScope(Dispatchers.Main)
            .launch {

                giveConsentTask(
                    callback,
                    consentData,
                    consentScreen
                )
            }
    }

    private suspend fun giveConsentTask(
        callback: LRCompletionHandlerCallback,
        consentData: ConsentData?,
        consentScreen: Int?,
    ) {

        // A null consentData and a null origin are passed as they are to both managers.
        applyUserChoice { it.updateConsent(consentData, consentScreen, null) }

        callback.invoke(true, null)
    }

    /**
     * Any exception from the mapper is logged and turned into a null result.
     */
    fun getVendorConsents(
        vendors: List<VendorData>
    ): List<VendorConsent>? {

        return try {

            ConsentMapper
                .checkVendorConsents(
                    vendors,
                    tcStringManager
                        ?.decodedConsent,
                    liveRampTcStringManager
                        ?.decodedConsent,
                    configRepository
                        ?.configuration,
                    vendorRepository
                        ?.getVendorList()
                )

        } catch (e: Exception) {

            Logger.e(
                this,
                "Not able to retrieve consent data " +
                        "for vendors, error occurred " +
                        e.localizedMessage + "."
            )

            null
        }
    }

    /**
     * Same as the three-argument giveConsent, but passes origin through to both managers.
     */
    fun giveConsent(
        callback: LRCompletionHandlerCallback,
        consentData: ConsentData?,
        consentScreen: Int?,
        origin: EventOrigin
    ) {

        if (!sdkReady) {

            callback.invoke(
                false,
                Error(
                    "Not able to give consent," +
                            " until SDK is ready."
                )
            )

            return
        }

        CoroutineScope(Dispatchers.Main)
            .launch {

                giveConsentWithOriginTask(
                    callback,
                    consentData,
                    consentScreen,
                    origin
                )
            }
    }

    private suspend fun giveConsentWithOriginTask(
        callback: LRCompletionHandlerCallback,
        consentData: ConsentData?,
        consentScreen: Int?,
        origin: EventOrigin
    ) {

        applyUserChoice { it.updateConsent(consentData, consentScreen, origin) }

        callback.invoke(true, null)
    }

    /**
     * Stores the user's choice in both consent strings, then reports the user action.
     */
    private suspend fun applyUserChoice(
        update: suspend (ConsentStringManager) -> Unit
    ) {

        // Both managers get the same update, the standard one first; the event is dispatched only
        // after both finish, and it sets visibleState to HIDDEN.
        tcStringManager?.let { update(it) }

        liveRampTcStringManager?.let { update(it) }

        dispatchEvent(LREvent.USER_ACTION_COMPLETE)
    }

    /**
     * Gives consent without explicit consent data by passing null to the four-argument overload.
     */
    fun giveConsent(
        callback: LRCompletionHandlerCallback,
        consentScreen: Int?,
        origin: EventOrigin
    ) {

        giveConsent(
            callback,
            null,
            consentScreen,
            origin
        )
    }


    /* ============================
     * REVOKE ALL
     * ============================ */

    fun revokeAll(
        callback: LRCompletionHandlerCallback,
        consentScreen: Int?,
        origin: EventOrigin
    ) {

        // Same readiness gate as giveConsent; revokes through updateConsent without consent data,
        // passing origin.
        if (!sdkReady) {

            callback.invoke(
                false,
                Error(
                    "Not able to revoke all," +
                            " until SDK is ready."
                )
            )

            return
        }

        CoroutineScope(Dispatchers.Main)
            .launch {

                revokeAllWithOriginTask(
                    callback,
                    consentScreen,
                    origin
                )
            }
    }

    /**
     * Differs from the other revokeAll only in passing null instead of an origin.
     */
    fun revokeAll(
        callback: LRCompletionHandlerCallback,
        consentScreen: Int?
    ) {

        if (!sdkReady) {

            callback.invoke(
                false,
                Error(
                    "Not able to revoke all," +
                            " until SDK is ready."
                )
            )

            return
        }

        CoroutineScope(Dispatchers.Main)
            .launch {

                revokeAllTask(
                    callback,
                    consentScreen
                )
            }
    }

    private suspend fun revokeAllTask(
        callback: LRCompletionHandlerCallback,
        consentScreen: Int?
    ) {

        applyUserChoice { it.updateConsent(consentScreen, null) }

        callback.invoke(true, null)
    }

    private suspend fun revokeAllWithOriginTask(
        callback: LRCompletionHandlerCallback,
        consentScreen: Int?,
        origin: EventOrigin
    ) {

        applyUserChoice { it.updateConsent(consentScreen, origin) }

        callback.invoke(true, null)
    }


    /* ============================
     * INITIALIZE
     * ============================ */

    fun initialize(
        context: Context,
        callback: LRCompletionHandlerCallback
    ) {

        Logger.i(
            this,
            "Northwind SDK is initializing..."
        )

        // LOADING is dispatched before anything else, so status reads LOADING for the whole setup.
        dispatchEvent(
            LREvent.LOADING
        )

        // Only the application context is kept, so this long-lived object never holds the caller's
        // activity.
        appContext =
            context.applicationContext

        completionCallback =
            callback

        // Must run before finishInit, whose launched steps use the repositories it builds.
        initComponents()

        // Returns once its coroutines are launched and completion arrives later through the
        // callback, so the observer is registered before setup finishes.
        finishInit()

        registerLifecycleObserver()
    }


    /* ============================
     * CONFIGURE
     * ============================ */

    fun configure(
        lrConfiguration: LRPrivacyManagerConfig
    ) {

        // Called without an argument here; fetchConfiguration sets logging again from the remote
        // configuration.
        LogConfigurator.configure()

        config =
            lrConfiguration

        // STUB puts status back to its starting value.
        dispatchEvent(
            LREvent.STUB
        )

        Logger.i(
            this,
            "Northwind SDK configured successfully."
        )
    }


    /* ============================
     * STATUS HANDLERS
     * ============================ */

    private fun createStringManagers(
        rebuild: Boolean = false
    ) {

        // Each of the three objects is replaced when rebuild is true and otherwise created only if
        // missing. The two managers differ only in their first argument and share the callback,
        // storage, repositories and preferences. Each manager gets its own encoder and decoder.
        if (rebuild || tcStringManager == null) {

            tcStringManager =
                ConsentStringManager(
                    false,
                    consentStringCallback,
                    storage,
                    vendorRepository,
                    preferences,
                    configRepository,
                    ConsentStringEncoder(),
                    ConsentStringDecoder()
                )
        }

        if (rebuild || liveRampTcStringManager == null) {

            liveRampTcStringManager =
                ConsentStringManager(
                    true,
                    consentStringCallback,
                    storage,
                    vendorRepository,
                    preferences,
                    configRepository,
                    ConsentStringEncoder(),
                    ConsentStringDecoder()
                )
        }

        // The audit store follows the same rule and gets its own AuditIdGenerator.
        if (rebuild || auditStore == null) {

            auditStore =
                AuditStore(
                    vendorRepository,
                    preferences,
                    configRepository,
                    AuditIdGenerator()
                )
        }
    }
}
