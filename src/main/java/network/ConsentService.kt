/*
 * Declares the consent service's HTTP calls for Retrofit. Each suspend method returns a Response,
 * so a non-2xx reply yields a null body instead of throwing, and GeoLocationFetcher reads that
 * null through body().
 */
package network

import com.liveramp.mobilesdk.model.Disclosure
import com.liveramp.mobilesdk.model.Geolocation
import com.liveramp.mobilesdk.model.VendorList
import com.liveramp.mobilesdk.model.configuration.Configuration
import kotlinx.serialization.Serializable
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Url

/**
 * The consent service's endpoints, relative to the base URL of the RetrofitClient.
 */
interface ConsentService {
    @GET("config.json")
    suspend fun getConfig(): Response<Configuration?>

    @GET("v3/vendor-list.json")
    suspend fun getVendorList(): Response<VendorList>

    /**
     * lang fills the path, so "de" requests v3/purposes-de.json.
     */
    @GET("v3/purposes-{lang}.json")
    suspend fun fetchVendorList(@Path("lang") lang: String): Response<VendorList>

    /**
     * The full URL passed in replaces the base URL. RetrofitClient's interceptor still swaps the
     * origin when its system property is set.
     */
    @GET
    suspend fun getDeviceStorageDisclosures(@Url url: String): Response<DeviceStorageDisclosures>

    @GET("geolocation.json")
    suspend fun getGeolocation(): Response<Geolocation>

    /** Puts one JSON record on a log stream. */
    @POST("{stream}/record")
    suspend fun putRecord(@Path("stream") stream: String, @Body record: RequestBody): Response<ResponseBody>
}

@Serializable
data class DeviceStorageDisclosures(val disclosures: List<Disclosure>? = null)
