package storage

import com.liveramp.mobilesdk.model.Purpose

/**
 * PurposeStore Interface
 * Provides methods to save, clear, and retrieve purposes
 */
internal interface PurposeStore {
    suspend fun savePurposes(purposes: List<Purpose>)
    /**
     * Clearing is separate from saving. All methods suspend.
     */
    suspend fun clearPurposes()
    suspend fun getPurposes(): List<Purpose>
}
