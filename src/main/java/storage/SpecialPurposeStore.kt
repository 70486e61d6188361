package storage

import com.liveramp.mobilesdk.model.SpecialPurpose

/**
 * SpecialPurposeStore Interface
 * Provides methods to save, clear, and retrieve special purposes
 */
internal interface SpecialPurposeStore {
    suspend fun saveSpecialPurposes(specialPurposes: List<SpecialPurpose>)
    /**
     * Clearing is a separate call from saving. All methods suspend.
     */
    suspend fun clearSpecialPurposes()
    suspend fun getSpecialPurposes(): List<SpecialPurpose>
}
