package audit

import app.config.ConfigFetcher
import app.config.VendorRepository
import callbacks.ConsentPreferences
import java.util.UUID

/**
 * The components an audit of the stored consent reads: vendor list, preferences, configuration
 * and the audit id generator.
 */
internal class AuditStore(
    val vendorRepository: VendorRepository?,
    val preferences: ConsentPreferences?,
    val configFetcher: ConfigFetcher?,
    val auditIdGenerator: AuditIdGenerator
)

/**
 * Makes audit ids: random UUIDs.
 */
class AuditIdGenerator {
    fun generate(): String = UUID.randomUUID().toString()
}
