/*
 * Wraps a local consent database and two shared-preference stores in suspend functions that read
 * and write vendor lists, disclosures and log entries. A vendor list is saved by clearing and
 * refilling one store per entry type. It is read back by taking the first stored list and
 * reattaching vendors, features, purposes, special features, special purposes and stacks from
 * their own stores, translating all but vendors when language is not "en". Log entries are queued
 * in the database and later drained by sendPendingLogs, which hands each one to a KinesisRequest
 * along with the combined preferences.
 */
package app.data

import android.content.Context
import androidx.preference.PreferenceManager
import app.config.ConsentManager
import callbacks.ConsentPreferences
import analytics.KinesisRequest
import com.liveramp.mobilesdk.database.LRPrivacyManagerDatabase
import com.liveramp.mobilesdk.model.Disclosure
import com.liveramp.mobilesdk.model.Feature
import com.liveramp.mobilesdk.model.LogData
import com.liveramp.mobilesdk.model.Purpose
import com.liveramp.mobilesdk.model.SpecialFeature
import com.liveramp.mobilesdk.model.SpecialPurpose
import com.liveramp.mobilesdk.model.Stack
import com.liveramp.mobilesdk.model.Vendor
import com.liveramp.mobilesdk.model.VendorList
import consent.Logger
import network.RetrofitClient

class PrivacyRepository(
    context: Context) {

    /**
     * Every translating getter compares against "en"; with this value they return the stored
     * entries as read.
     */
    val language: String = "en"

    /**
     * Typed as nullable, so the code handles a missing database in two ways: members using !!
     * throw NullPointerException, while deleteLog and storeVendorList fall through ?. and do
     * nothing.
     */
    val database: LRPrivacyManagerDatabase? = LRPrivacyManagerDatabase.create(context)

    /**
     * Combines the default shared preferences with a second, named preferences file, and is passed
     * to each KinesisRequest in uploadLogs.
     */
    internal val preferences: ConsentPreferences

    init {
        val defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The second file is opened through ConsentManager's app context, not the constructor's
        // context; if that context is null, secondary is null.
        val appContext = ConsentManager.getAppContext()
        val secondary = appContext?.applicationContext?.getSharedPreferences(
            "com.liveramp.mobilesdk.preferences", Context.MODE_PRIVATE)
        preferences = ConsentPreferences(defaultPreferences, secondary)
    }

    /**
     * Converting to a Set drops duplicate ids that the store may return.
     */
    suspend fun getVendorIds(): Set<Int> = database!!.vendorStore().getVendorIds().toSet()

    /**
     * Null when the disclosure store has no record for this vendor; otherwise the record's content
     * list.
     */
    suspend fun getDisclosures(vendorId: Int): List<Disclosure>? = database?.disclosureStore()!!.getDisclosures(vendorId)?.content

    suspend fun saveDisclosures(vendorId: Int, disclosures: List<Disclosure>) {
        database?.disclosureStore()!!.saveDisclosures(vendorId, disclosures)
    }

    /**
     * The store can hold several lists, but saveVendorList clears it before saving, so normally at
     * most one is present.
     */
    suspend fun isVendorListEmpty(): Boolean = database!!.vendorListStore().getVendorLists().isEmpty()

    suspend fun getVendorListVersion(): Int? = database!!.vendorListStore().getVendorLists().firstOrNull()?.vendorListVersion

    /**
     * Null when nothing is stored. Otherwise every list field is overwritten with a fresh read, so
     * the result reflects the per-type stores, not whatever the stored row carried.
     */
    suspend fun getVendorList(): VendorList? {
        val vendorList = database!!.vendorListStore().getVendorLists().firstOrNull()
        vendorList?.vendorsList = getVendors()
        vendorList?.featuresList = getFeatures()
        vendorList?.purposesList = getPurposes()
        vendorList?.specialFeaturesList = getSpecialFeatures()
        vendorList?.specialPurposesList = getSpecialPurposes()
        vendorList?.stacksList = getStacks()
        return vendorList
    }

    suspend fun saveVendorList(vendorList: VendorList) {
        storeVendorList(vendorList)
    }

    /**
     * Vendors are returned as stored and are never translated.
     */
    private suspend fun getVendors(): List<Vendor> = database!!.vendorStore().getVendors()

    // Stored entries are in English; any other language is translated on read.
    private suspend fun getFeatures(): List<Feature> {
        val features = database!!.featureStore().getFeatures()
        if (language == "en") return features
        val translatedFeatures = ArrayList<Feature>()
        for (feature in features) {
            translatedFeatures.add(feature.getTranslated(language))
        }
        return translatedFeatures
    }

    private suspend fun getPurposes(): List<Purpose> {
        val purposes = database!!.purposeStore().getPurposes()
        if (language == "en") return purposes
        val translatedPurposes = ArrayList<Purpose>()
        for (purpose in purposes) {
            translatedPurposes.add(purpose.getTranslated(language))
        }
        return translatedPurposes
    }

    private suspend fun getSpecialFeatures(): List<SpecialFeature> {
        val specialFeatures = database!!.specialFeatureStore().getSpecialFeatures()
        if (language == "en") return specialFeatures
        val translatedSpecialFeatures = ArrayList<SpecialFeature>()
        for (specialFeature in specialFeatures) {
            translatedSpecialFeatures.add(specialFeature.getTranslated(language))
        }
        return translatedSpecialFeatures
    }

    private suspend fun getSpecialPurposes(): List<SpecialPurpose> {
        val specialPurposes = database!!.specialPurposeStore().getSpecialPurposes()
        if (language == "en") return specialPurposes
        val translatedSpecialPurposes = ArrayList<SpecialPurpose>()
        for (specialPurpose in specialPurposes) {
            translatedSpecialPurposes.add(specialPurpose.getTranslated(language))
        }
        return translatedSpecialPurposes
    }

    /**
     * Same result as the other getters, but in the "en" case it copies into a new mutable list
     * instead of returning the store's list.
     */
    private suspend fun getStacks(): List<Stack> {
        val stacks = database!!.stackStore().getStacks()
        var translatedStacks: MutableList<Stack> = ArrayList()
        if (language != "en") {
            for (stack in stacks) {
                translatedStacks.add(stack.getTranslated(language))
            }
        } else {
            translatedStacks = stacks.toMutableList()
        }
        return translatedStacks
    }

    suspend fun insertLog(data: LogData) {
        database?.logDataStore()!!.insertLog(data)
    }

    suspend fun getLogs(): List<LogData> = database?.logDataStore()!!.getAllLogs()

    private suspend fun deleteLog(logData: LogData) {
        database?.logDataStore()?.deleteLog(logData)
    }

    /**
     * An empty queue returns early, so no request is built.
     */
    suspend fun sendPendingLogs() {
        val logs = getLogs()
        if (logs.isEmpty()) return
        uploadLogs(logs)
    }

    // Each log is removed from the database first and then sent; failures are only logged.
    private suspend fun uploadLogs(logs: List<LogData>) {
        logs.forEach { log ->
            try {
                // The entry leaves the database before the send, so a send that fails after this
                // point does not re-queue it.
                deleteLog(log)
                Logger.debug(this, "Log deleted.")
                KinesisRequest(
                    log,
                    preferences,
                    null,
                    this,
                    null,
                    null
                ).send(RetrofitClient("https://mobile-logs.consent.example/kinesis/streams/"))
            }

            catch (exception: Exception) {
                // This message is also used when the exception came from building or sending the
                // request, not only from deleting.
                Logger.error(
                    this,
                    "Deleting log failed. $exception"
                )
            }
        }
    }

    /**
     * Each store is cleared and then saved, so a save replaces the previous contents instead of
     * adding to them. A null database leaves only the two debug messages.
     */
    private suspend fun storeVendorList(vendorList: VendorList) {
        Logger.debug(this, "Starting vendor list storing to database...")

        // The list row goes in first, then each child store in turn; getVendorList later reads
        // these child stores back into the row.
        database?.vendorListStore()?.let { vendorListStore ->
            vendorListStore.clearVendorLists()
            vendorListStore.saveVendorLists(vendorList)
        }

        database?.purposeStore()?.let { purposeStore ->
            purposeStore.clearPurposes()
            // A null list is saved as empty, so the purposes from the previous save are still
            // cleared.
            purposeStore.savePurposes(vendorList.purposesList.orEmpty())
        }

        database?.featureStore()?.let { featureStore ->
            featureStore.clearFeatures()
            featureStore.saveFeatures(vendorList.featuresList.orEmpty())
        }

        database?.specialPurposeStore()?.let { specialPurposeStore ->
            specialPurposeStore.clearSpecialPurposes()
            specialPurposeStore.saveSpecialPurposes(vendorList.specialPurposesList.orEmpty())
        }

        database?.specialFeatureStore()?.let { specialFeatureStore ->
            specialFeatureStore.clearSpecialFeatures()
            specialFeatureStore.saveSpecialFeatures(vendorList.specialFeaturesList.orEmpty())
        }

        database?.vendorStore()?.let { vendorStore ->
            vendorStore.clearVendors()
            vendorStore.saveVendors(vendorList.vendorsList.orEmpty())
        }

        database?.stackStore()?.let { stackStore ->
            stackStore.clearStacks()
            stackStore.saveStacks(vendorList.stacksList.orEmpty())
        }

        Logger.debug(this, "Storing vendor list to database finished.")
    }

}
