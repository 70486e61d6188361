package callbacks

import android.content.Context
import com.liveramp.mobilesdk.model.VendorList
import com.liveramp.mobilesdk.model.configuration.Configuration
import consent.Logger

/**
 * Reads vendor lists the app ships in its assets: the bundled global vendor list and the
 * `purposes-<lang>.json` translations.
 */
class VendorListSource(private val context: Context) {

    fun readVendorList(fileName: String): VendorList? = try {
        context.assets.open(fileName).use { Configuration.json.decodeFromString(VendorList.serializer(), it.readBytes().decodeToString()) }
    } catch (e: Exception) {
        Logger.warn(this, "No bundled vendor list $fileName. $e")
        null
    }
}
