package com.liveramp.mobilesdk

import com.liveramp.mobilesdk.model.configuration.Configuration

/**
 * What the app hands the SDK: its app id, the configuration to use when none can be fetched and
 * the Preference Link settings, if any.
 */
class LRPrivacyManagerConfig(
    val appId: String?,
    val fallbackConfiguration: Configuration,
    val plConfiguration: PLConfiguration?
)

/**
 * Preference Link settings: the value that identifies the user and extra data sent with a sync.
 */
class PLConfiguration(
    var identifyingValue: Any? = null,
    var additionalData: HashMap<String, Any>? = null
)
