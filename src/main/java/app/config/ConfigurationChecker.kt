package app.config

import callbacks.ConsentPreferences
import com.liveramp.mobilesdk.model.configuration.Configuration
import util.DateProvider

internal object ConfigurationChecker {
    /**
     * Whether the consent UI must resurface: no consent given yet, a changed configuration or
     * vendor list, or a scheduled resurface time that has passed.
     */
    fun isResurfaceNeeded(configuration: Configuration?, preferences: ConsentPreferences): Boolean {
        val noConsent = preferences.getTcString().isNullOrEmpty() && !preferences.getIsConsentAccepted()
        val resurfaceTime = preferences.getNextResurfaceTime()
        return noConsent ||
            preferences.isConfigurationUpdated ||
            preferences.getIsGvlUpdated() ||
            (resurfaceTime > 0 && DateProvider.currentDate().time >= resurfaceTime)
    }
}
