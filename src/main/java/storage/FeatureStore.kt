package storage

import com.liveramp.mobilesdk.model.Feature

/**
 * FeatureStore Interface
 * Provides methods to save, clear, and retrieve features
 */
internal interface FeatureStore {
    suspend fun saveFeatures(features: List<Feature>)
    /**
     * Clearing is separate from saving. All methods suspend.
     */
    suspend fun clearFeatures()
    suspend fun getFeatures(): List<Feature>
}
