package com.liveramp.mobilesdk

/**
 * An error the SDK reports to its callbacks; its text is the message.
 */
class Error(val message: String?) {
    override fun toString(): String = message ?: ""
}
