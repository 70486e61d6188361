/*
 * Keeps the SDK's data in one SQLite database of nine tables that share one schema: an
 * autoincrement id, an optional vendorId and the entry as JSON text. Private helpers insert, query
 * and delete rows on the IO dispatcher. Each store accessor returns an object that maps a store
 * interface onto those helpers for one table. Lists are saved one row per item and read back in id
 * order, so they return in save order. Disclosures are one row per vendor, and logs keep their row
 * id so that a single log can be deleted.
 */
package com.liveramp.mobilesdk.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.liveramp.mobilesdk.model.Disclosure
import com.liveramp.mobilesdk.model.Feature
import com.liveramp.mobilesdk.model.LogData
import com.liveramp.mobilesdk.model.Purpose
import com.liveramp.mobilesdk.model.SpecialFeature
import com.liveramp.mobilesdk.model.SpecialPurpose
import com.liveramp.mobilesdk.model.Stack
import com.liveramp.mobilesdk.model.Vendor
import com.liveramp.mobilesdk.model.VendorDisclosureData
import com.liveramp.mobilesdk.model.VendorList
import com.liveramp.mobilesdk.model.configuration.Configuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import storage.DisclosureStore
import storage.FeatureStore
import storage.LogDataStore
import storage.PurposeStore
import storage.SpecialFeatureStore
import storage.SpecialPurposeStore
import storage.StackStore
import storage.VendorListStore
import storage.VendorStore

/**
 * The SDK's SQLite database: one table per store, each row an entry as JSON, keyed by the vendor
 * id where a store looks entries up by it.
 */
class LRPrivacyManagerDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, "lr_privacy_manager.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // Every table gets the same columns, so the generic helpers work on any of them. vendorId
        // is only filled for disclosures; elsewhere it stays NULL.
        TABLES.forEach { db.execSQL("CREATE TABLE $it (id INTEGER PRIMARY KEY AUTOINCREMENT, vendorId INTEGER, content TEXT NOT NULL)") }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Returns the new row id, which SQLiteDatabase.insert gives as -1 on failure. A null vendorId
     * is stored as SQL NULL.
     */
    private suspend fun <T> insert(table: String, item: T, serializer: KSerializer<T>, vendorId: Int? = null): Long =
        withContext(Dispatchers.IO) {
            writableDatabase.insert(table, null, ContentValues().apply {
                put("vendorId", vendorId)
                put("content", Configuration.json.encodeToString(serializer, item))
            })
        }

    /**
     * With a vendorId the query filters on that column; otherwise it reads the whole table. Rows
     * come ordered by id and are paired with their decoded content, so callers that need the row
     * id, as logs do, keep it.
     */
    private suspend fun <T> rows(table: String, serializer: KSerializer<T>, vendorId: Int? = null): List<Pair<Long, T>> =
        withContext(Dispatchers.IO) {
            readableDatabase.query(
                table, arrayOf("id", "content"), vendorId?.let { "vendorId = ?" }, vendorId?.let { arrayOf("$it") },
                null, null, "id"
            ).use { cursor ->
                generateSequence { if (cursor.moveToNext()) cursor.getLong(0) to Configuration.json.decodeFromString(serializer, cursor.getString(1)) else null }.toList()
            }
        }

    /**
     * A null where clause deletes every row of the table.
     */
    private suspend fun delete(table: String, where: String? = null, vararg args: String) {
        withContext(Dispatchers.IO) { writableDatabase.delete(table, where, args) }
    }

    /**
     * Each item is its own insert and row, so three vendors become three rows with ids in save
     * order.
     */
    private suspend fun <T> insertAll(table: String, items: List<T>, serializer: KSerializer<T>) =
        items.forEach { insert(table, it, serializer) }

    private suspend fun <T> all(table: String, serializer: KSerializer<T>): List<T> = rows(table, serializer).map { it.second }

    internal fun vendorListStore(): VendorListStore = object : VendorListStore {
        override suspend fun saveVendorLists(gvl: VendorList) {
            // Only the header fields are stored: purposes, special purposes, features, special
            // features, stacks and vendors are nulled before serializing, and those kinds have
            // their own stores here. Saving adds a row without clearing, so getVendorLists returns
            // every saved header until clearVendorLists runs.
            insert(VENDOR_LISTS, gvl.copy(purposes = null, specialPurposes = null, features = null, specialFeatures = null, stacks = null, vendors = null), VendorList.serializer())
        }
        override suspend fun clearVendorLists() = delete(VENDOR_LISTS)
        override suspend fun getVendorLists(): List<VendorList> = all(VENDOR_LISTS, VendorList.serializer())
    }

    internal fun vendorStore(): VendorStore = object : VendorStore {
        override suspend fun saveVendors(vendors: List<Vendor>) = insertAll(VENDORS, vendors, Vendor.serializer())
        override suspend fun clearVendors() = delete(VENDORS)
        // Vendors without an id are skipped.
        override suspend fun getVendorIds(): List<Int> = getVendors().mapNotNull { it.id }
        override suspend fun getVendors(): List<Vendor> = all(VENDORS, Vendor.serializer())
    }

    internal fun purposeStore(): PurposeStore = object : PurposeStore {
        override suspend fun savePurposes(purposes: List<Purpose>) = insertAll(PURPOSES, purposes, Purpose.serializer())
        override suspend fun clearPurposes() = delete(PURPOSES)
        override suspend fun getPurposes(): List<Purpose> = all(PURPOSES, Purpose.serializer())
    }

    internal fun featureStore(): FeatureStore = object : FeatureStore {
        override suspend fun saveFeatures(features: List<Feature>) = insertAll(FEATURES, features, Feature.serializer())
        override suspend fun clearFeatures() = delete(FEATURES)
        override suspend fun getFeatures(): List<Feature> = all(FEATURES, Feature.serializer())
    }

    internal fun specialPurposeStore(): SpecialPurposeStore = object : SpecialPurposeStore {
        override suspend fun saveSpecialPurposes(specialPurposes: List<SpecialPurpose>) =
            insertAll(SPECIAL_PURPOSES, specialPurposes, SpecialPurpose.serializer())
        override suspend fun clearSpecialPurposes() = delete(SPECIAL_PURPOSES)
        override suspend fun getSpecialPurposes(): List<SpecialPurpose> = all(SPECIAL_PURPOSES, SpecialPurpose.serializer())
    }

    internal fun specialFeatureStore(): SpecialFeatureStore = object : SpecialFeatureStore {
        override suspend fun saveSpecialFeatures(specialFeatures: List<SpecialFeature>) =
            insertAll(SPECIAL_FEATURES, specialFeatures, SpecialFeature.serializer())
        override suspend fun clearSpecialFeatures() = delete(SPECIAL_FEATURES)
        override suspend fun getSpecialFeatures(): List<SpecialFeature> = all(SPECIAL_FEATURES, SpecialFeature.serializer())
    }

    internal fun stackStore(): StackStore = object : StackStore {
        override suspend fun saveStacks(stacks: List<Stack>) = insertAll(STACKS, stacks, Stack.serializer())
        override suspend fun clearStacks() = delete(STACKS)
        override suspend fun getStacks(): List<Stack> = all(STACKS, Stack.serializer())
    }

    internal fun disclosureStore(): DisclosureStore = object : DisclosureStore {
        private val serializer = ListSerializer(Disclosure.serializer())

        // Deleting first keeps at most one row per vendor, so firstOrNull in getDisclosures sees
        // the latest list, stored whole as one JSON row.
        override suspend fun saveDisclosures(vendorId: Int, disclosures: List<Disclosure>) {
            delete(DISCLOSURES, "vendorId = ?", "$vendorId")
            insert(DISCLOSURES, disclosures, serializer, vendorId)
        }

        // Null when no row exists for the vendor.
        override suspend fun getDisclosures(vendorId: Int): VendorDisclosureData? =
            rows(DISCLOSURES, serializer, vendorId).firstOrNull()?.let { VendorDisclosureData(vendorId, it.second) }
    }

    internal fun logDataStore(): LogDataStore = object : LogDataStore {
        // The record text is stored as a JSON string, and the new row id is returned.
        override suspend fun insertLog(logData: LogData): Long = insert(LOGS, logData.content, String.serializer())
        // Each LogData takes its row id, which deleteLog needs to remove exactly that row.
        override suspend fun getAllLogs(): List<LogData> = rows(LOGS, String.serializer()).map { LogData(it.first, it.second) }
        override suspend fun deleteLog(logData: LogData) = delete(LOGS, "id = ?", "${logData.id}")
    }

    companion object {
        private const val VENDOR_LISTS = "vendor_lists"
        private const val VENDORS = "vendors"
        private const val PURPOSES = "purposes"
        private const val FEATURES = "features"
        private const val SPECIAL_PURPOSES = "special_purposes"
        private const val SPECIAL_FEATURES = "special_features"
        private const val STACKS = "stacks"
        private const val DISCLOSURES = "disclosures"
        private const val LOGS = "logs"
        private val TABLES = listOf(VENDOR_LISTS, VENDORS, PURPOSES, FEATURES, SPECIAL_PURPOSES, SPECIAL_FEATURES, STACKS, DISCLOSURES, LOGS)

        /**
         * Uses the application context whatever context is passed. SQLiteOpenHelper opens the file
         * and runs onCreate on the first readable or writable access.
         */
        fun create(context: Context): LRPrivacyManagerDatabase? = LRPrivacyManagerDatabase(context.applicationContext)
    }
}
