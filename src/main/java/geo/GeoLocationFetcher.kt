package geo

import com.liveramp.mobilesdk.model.Geolocation
import consent.Logger
import network.RetrofitClient

/**
 * Asks the geolocation service where the device is; null when it cannot tell.
 */
class GeoLocationFetcher(private val client: RetrofitClient) {

    suspend fun fetch(): Geolocation? = try {
        client.apiService().getGeolocation().body()
    } catch (e: Exception) {
        Logger.warn(this, "Fetching geolocation failed. $e")
        null
    }
}
