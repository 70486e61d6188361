package app.config

import audit.AuditIdGenerator
import callbacks.ConsentPreferences

/**
 * Stores a new audit id, which the consent logs carry.
 */
internal class AuditIdUpdater {
    fun update(preferences: ConsentPreferences?) {
        preferences?.setLiveRampAuditId(AuditIdGenerator().generate())
    }
}
