package com.liveramp.mobilesdk.util

import com.liveramp.mobilesdk.R
import com.liveramp.mobilesdk.util.PreferenceKeys.ConsentKey
import com.liveramp.mobilesdk.util.PreferenceKeys.LiveRampKey

/**
 * HTTP status codes the SDK handles, the stored values it sends as query parameters (keys from
 * [PreferenceKeys]) and the icons of the consent screens.
 */
object Constants {

    enum class HttpStatusCode(val value: Int) {
        OK(200),
        FORBIDDEN(403),
        NOT_FOUND(404)
    }

    /** The stored values sent as query parameters; [value] is the key followed by "=". */
    enum class ConsentPreferenceKey(key: String) {
        IABTCF_TCString(ConsentKey.IABTCF_TC_STRING_KEY.value),
        LR_TCString(LiveRampKey.LIVE_RAMP_TC_STRING_KEY.value),
        IABTCF_AddtlConsent(ConsentKey.IABTCF_ADDTLCONSENT_KEY.value),
        LR_lastShownTime(LiveRampKey.LAST_USER_INTERACTION_TIME.value),
        LR_auditId(LiveRampKey.LIVE_RAMP_AUDIT_ID_KEY.value),
        LR_daily_active_users("LR_daily_active_users"),
        LR_TCF_configVersion(LiveRampKey.LIVE_RAMP_TCF_CONFIG_VERSION.value);

        val value: String = "$key="
    }

    /** Icons of the consent screens by key. */
    fun iconResources(): Map<String, Int> = mapOf(
        "arrow_right" to R.drawable.lr_privacy_manager_ic_arrow_right,
        "arrow_up" to R.drawable.lr_privacy_manager_ic_arrow_up,
        "arrow_down" to R.drawable.lr_privacy_manager_ic_arrow_down_white
    )
}
