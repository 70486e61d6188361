/*
 * Suspending storage for LogData entries: insert returning a Long, list, and delete.
 */
package storage

import com.liveramp.mobilesdk.model.LogData

internal interface LogDataStore {
    suspend fun insertLog(logData: LogData): Long
    suspend fun getAllLogs(): List<LogData>
    suspend fun deleteLog(logData: LogData)
}
