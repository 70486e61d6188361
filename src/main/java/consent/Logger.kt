package consent

import android.util.Log

/**
 * The SDK's log. Every method writes to Android's log under one tag, the message prefixed with the
 * caller's class name; debug and info lines only while logging is on (see [LogConfigurator]).
 */
object Logger {

    private const val TAG = "LRPrivacyManager"

    @Volatile
    internal var enabled = true

    fun d(owner: Any, message: String) = write(Log.DEBUG, owner, message)
    fun debug(owner: Any, message: String) = write(Log.DEBUG, owner, message)
    fun log(owner: Any, message: String) = write(Log.DEBUG, owner, message)
    fun i(owner: Any, message: String) = write(Log.INFO, owner, message)
    fun info(owner: Any, message: String) = write(Log.INFO, owner, message)
    fun w(owner: Any, message: String) = write(Log.WARN, owner, message)
    fun warn(owner: Any, message: String) = write(Log.WARN, owner, message)
    fun warning(owner: Any, message: String) = write(Log.WARN, owner, message)
    fun e(owner: Any, message: String) = write(Log.ERROR, owner, message)
    fun error(owner: Any, message: String) = write(Log.ERROR, owner, message)

    private fun write(priority: Int, owner: Any, message: String) {
        if (enabled || priority >= Log.WARN) {
            val name = owner as? String ?: owner.javaClass.simpleName
            Log.println(priority, TAG, "[$name] $message")
        }
    }
}

/**
 * Turns the SDK's debug and info logging on (the default, until a configuration says) or off.
 */
object LogConfigurator {
    fun configure(enabled: Boolean = true) {
        Logger.enabled = enabled
    }
}

fun logDebug(message: String) = Logger.d("Vendors", message)

fun logInfo(message: String) = Logger.i("Vendors", message)

fun logError(message: String) = Logger.e("Vendors", message)
