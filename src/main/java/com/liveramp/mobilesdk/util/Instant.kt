package com.liveramp.mobilesdk.util

/**
 * A point in time in epoch milliseconds, as the consent strings carry it.
 */
data class Instant(private val epochMilli: Long) {

    fun toEpochMilli(): Long = epochMilli

    companion object {
        /** Now. */
        fun b(): Instant? = Instant(System.currentTimeMillis())
    }
}

/**
 * The CMP version written to the consent strings.
 */
object a_2 {
    fun d(): Int = PreferenceKeys.Defaults.defaultCmpSdkVersion()
}
