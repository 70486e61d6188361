package com.liveramp.mobilesdk.util

/**
 * A point in time in epoch milliseconds, as the consent strings carry it.
 */
data class Instant(private val epochMilli: Long) {

    fun toEpochMilli(): Long = epochMilli

    companion object {
        /** Now. */
        fun now(): Instant = Instant(System.currentTimeMillis())
    }
}
