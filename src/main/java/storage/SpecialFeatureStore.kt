package storage

import com.liveramp.mobilesdk.model.SpecialFeature

/**
 * SpecialFeatureStore Interface
 * Provides methods to save, clear, and retrieve special features
 */
internal interface SpecialFeatureStore {
    suspend fun saveSpecialFeatures(specialFeatures: List<SpecialFeature>)
    /**
     * Clearing is a separate call from saving. All methods suspend.
     */
    suspend fun clearSpecialFeatures()
    suspend fun getSpecialFeatures(): List<SpecialFeature>
}
