package network

import com.liveramp.mobilesdk.model.configuration.Configuration
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * The SDK's HTTP client for one base URL. Every request goes to the origin (scheme://host:port)
 * that the system property [SERVICE_ORIGIN] names, its path kept; unset, it goes where the code
 * says.
 */
class RetrofitClient(baseUrl: String, timeoutSeconds: Long = 10L) {

    val api: ConsentService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(
            OkHttpClient.Builder()
                .callTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .addInterceptor(Interceptor { toServiceOrigin(it) })
                .build()
        )
        .addConverterFactory(Configuration.json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(ConsentService::class.java)

    fun apiService(): ConsentService = api

    private fun toServiceOrigin(chain: Interceptor.Chain): Response {
        val origin = System.getProperty(SERVICE_ORIGIN)?.toHttpUrlOrNull() ?: return chain.proceed(chain.request())
        val url = chain.request().url.newBuilder().scheme(origin.scheme).host(origin.host).port(origin.port).build()
        return chain.proceed(chain.request().newBuilder().url(url).build())
    }

    companion object {
        const val SERVICE_ORIGIN = "consent.service.origin"
    }
}
