/*
 * Sends one consent log record to the consent-logs stream. The body is the content of the given
 * LogData when there is one; otherwise it is a new ConsentLogRecord built from the stored audit
 * id, strings, versions, origin and decoded TC string. If the response is unsuccessful or an
 * exception is thrown, the same body is inserted as a log row for a later resend.
 */
package analytics

import app.config.ConfigFetcher
import app.data.PrivacyRepository
import callbacks.ConsentPreferences
import com.liveramp.mobilesdk.model.EventOrigin
import com.liveramp.mobilesdk.model.LogData
import com.liveramp.mobilesdk.model.TCStringDataRequest
import com.liveramp.mobilesdk.model.VendorList
import com.liveramp.mobilesdk.model.configuration.Configuration
import consent.ConsentMapper
import consent.Logger
import consentstring.ConsentStringDecoder
import kotlinx.serialization.Serializable
import network.RetrofitClient
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends one consent log record to the logs stream: the given pending record, or one made from
 * the stored consent. A record that cannot be sent is kept in the database for
 * PrivacyRepository.sendPendingLogs.
 */
internal class KinesisRequest(
    private val logData: LogData?,
    private val preferences: ConsentPreferences?,
    private val configFetcher: ConfigFetcher?,
    private val storage: PrivacyRepository?,
    private val vendorList: VendorList?,
    private val origin: EventOrigin?
) {
    suspend fun send(client: RetrofitClient) {
        // A pending record is resent exactly as stored, keeping its original timestamp; only a
        // missing one is built here.
        val record = logData?.content ?: Configuration.json.encodeToString(ConsentLogRecord.serializer(), newRecord())
        val sent = try {
            client.apiService().putRecord(CONSENT_LOG_STREAM, record.toRequestBody(JSON)).isSuccessful
        } catch (e: Exception) {
            Logger.warn(this, "Sending consent log failed. $e")
            false
        }
        if (sent) Logger.debug(this, "Consent log sent.") else storage?.insertLog(LogData(content = record))
    }

    /**
     * The TC string is decoded only when non-empty. An empty or missing one leaves consent null,
     * while tcString still carries whatever value is stored.
     */
    private fun newRecord() = ConsentLogRecord(
        preferences?.getLiveRampAuditId(),
        preferences?.getTcString(),
        preferences?.getLiveRampTcString(),
        configFetcher?.configuration?.configurationVersion,
        vendorList?.vendorListVersion,
        origin?.name,
        System.currentTimeMillis(),
        preferences?.getTcString()?.takeIf { it.isNotEmpty() }?.let { ConsentMapper.toRequest(ConsentStringDecoder().decode(it)) }
    )

    @Serializable
    private data class ConsentLogRecord(
        val auditId: String?,
        val tcString: String?,
        val lrTcString: String?,
        val configurationVersion: Int?,
        val vendorListVersion: Int?,
        val origin: String?,
        val timestamp: Long,
        val consent: TCStringDataRequest?
    )

    companion object {
        const val CONSENT_LOG_STREAM = "consent-logs"
        // Also used by DailyActiveUsersReporter for its request body.
        internal val JSON = "application/json".toMediaType()
    }
}
