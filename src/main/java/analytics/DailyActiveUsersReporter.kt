/*
 * Reports one daily-active-user event per call. It reads the audit id, the configuration and
 * vendor list versions and whether a TC string is stored, tags them with today's day of year, and
 * posts them as JSON to the daily-active-users stream. Only a successful response records that day
 * on the marker preferences. A failed response or a thrown exception leaves the marker as it was,
 * so a later call sends again.
 */
package analytics

import app.config.ConfigFetcher
import app.data.PrivacyRepository
import callbacks.ConsentPreferences
import com.liveramp.mobilesdk.model.VendorList
import com.liveramp.mobilesdk.model.configuration.Configuration
import consent.Logger
import java.util.Calendar
import kotlinx.serialization.Serializable
import network.RetrofitClient
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends the daily-active-user event and, once it is sent, marks the day of the year it was sent
 * on (what ConsentManager.isDailyRefreshNeeded compares with today).
 */
internal class DailyActiveUsersReporter(
    private val preferences: ConsentPreferences?,
    private val configFetcher: ConfigFetcher?,
    private val storage: PrivacyRepository?,
    private val vendorList: VendorList?
) {
    suspend fun send(client: RetrofitClient, marker: ConsentPreferences?) {
        // Computed once, so the event and the marker carry the same day even if the request spans
        // midnight.
        val day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        val event = DailyActiveUserEvent(
            preferences?.getLiveRampAuditId(),
            configFetcher?.configuration?.configurationVersion,
            vendorList?.vendorListVersion,
            !preferences?.getTcString().isNullOrEmpty(),
            day
        )
        try {
            val body = Configuration.json.encodeToString(DailyActiveUserEvent.serializer(), event).toRequestBody(KinesisRequest.JSON)
            if (client.apiService().putRecord(STREAM, body).isSuccessful) {
                marker?.setDailyActiveUsers(day)
            }
        } catch (e: Exception) {
            Logger.warn(this, "Sending daily active user event failed. $e")
        }
    }

    @Serializable
    private data class DailyActiveUserEvent(
        val auditId: String?,
        val configurationVersion: Int?,
        val vendorListVersion: Int?,
        val hasConsent: Boolean,
        val dayOfYear: Int
    )

    private companion object {
        const val STREAM = "daily-active-users"
    }
}
