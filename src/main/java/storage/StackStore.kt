package storage

import com.liveramp.mobilesdk.model.Stack

/**
 * StackStore Interface
 * Provides methods to save, clear, and retrieve stacks
 */
internal interface StackStore {
    suspend fun saveStacks(stacks: List<Stack>)
    /**
     * Clearing is separate from saving. All methods suspend.
     */
    suspend fun clearStacks()
    suspend fun getStacks(): List<Stack>
}
