/*
 * Saves the configuration as JSON in the app's files directory and reads it back. Saving null
 * deletes the file. A missing file loads as null, and so does one that fails to read, with the
 * error logged.
 */
package callbacks

import android.content.Context
import com.liveramp.mobilesdk.model.configuration.Configuration
import consent.Logger
import java.io.File

/**
 * Keeps the last good configuration in a file of the app, so it survives restarts.
 */
class FallbackConfigProvider(context: Context) {

    private val file = File(context.filesDir, "lr_configuration.json")

    fun load(): Configuration? = try {
        if (file.exists()) Configuration(file.readBytes()) else null
    } catch (e: Exception) {
        Logger.error(this, "Reading the saved configuration failed. $e")
        null
    }

    fun save(configuration: Configuration?) {
        if (configuration == null) {
            file.delete()
        } else {
            file.writeText(Configuration.json.encodeToString(Configuration.serializer(), configuration))
        }
    }
}
