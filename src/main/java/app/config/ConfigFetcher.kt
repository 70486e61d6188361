/*
 * Fetches the app's configuration from the server and falls back to a stored or publisher-supplied
 * configuration when the fetch fails. fetchConfiguration sends the request and branches on the
 * HTTP status. A 200 goes through processResponse, which flags a version change, applies defaults
 * and saves the result. Every other status and any exception go through loadFallbackConfiguration.
 * Each branch writes the shared configuration field and reports a Boolean.
 */
package app.config

import callbacks.ConsentPreferences
import callbacks.FallbackConfigProvider
import com.liveramp.mobilesdk.LRPrivacyManagerConfig
import com.liveramp.mobilesdk.model.configuration.Configuration
import com.liveramp.mobilesdk.util.Constants.HttpStatusCode
import consent.Logger
import network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import retrofit2.Response

internal class ConfigFetcher(
    private val retrofitClient: RetrofitClient,
    private val preferences: ConsentPreferences?,
    private val fallbackProvider: FallbackConfigProvider?,
    private val publisherConfig: LRPrivacyManagerConfig
) {
    /**
     * Null until fetchConfiguration has run, then holds either the fetched body or the
     * configuration chosen by loadFallbackConfiguration.
     */
    var configuration: Configuration? = null

    private suspend fun handleNotFound(): Boolean {
        Logger.warning(this, "Response code 404: Configuration not found, checking appID expiration time.")
        loadFallbackConfiguration()
        // Returning false lets callers tell a 404 apart from the unexpected-status and exception
        // fallbacks, which return true.
        return false
    }

    private suspend fun loadFallbackConfiguration(): Configuration {
        Logger.info(this, "Fetching configuration failed with error response, trying with fallback configuration if application is started for the first time, otherwise use last good configuration")
        // The last saved configuration wins, and the publisher config's fallbackConfiguration is
        // used only when nothing is stored. Saving the result back keeps it for the next run.
        return (fallbackProvider?.load() ?: publisherConfig.fallbackConfiguration).also {
            configuration = it
            fallbackProvider?.save(it)
        }
    }

    private suspend fun useFallbackConfiguration(): Boolean {
        loadFallbackConfiguration()
        return true
    }

    private suspend fun handleForbidden(): Boolean {
        Logger.warning(this, "Response code 403: Configuration authorization error, checking appId expiration time.")
        loadFallbackConfiguration()
        return false
    }

    private suspend fun processResponse(response: Response<Configuration?>): Boolean {
        // Checking if the configuration version has changed
        val lastConfiguration = fallbackProvider?.load()
        // The updated flag is set only when a stored configuration exists and its version differs
        // from the new body's, so the first run never sets it.
        if (lastConfiguration != null && lastConfiguration.configurationVersion != response.body()?.configurationVersion) {
            preferences?.setIsConfigurationUpdated(true)
        }

        // If fetching the configuration was successful, then save the configuration to be consumed by the SDK
        configuration = response.body()

        // Assigning default values to configuration variables and save the configuration
        Configuration.setDefaultValues(configuration!!)
        // The configuration is saved after defaults are applied, so the next load, including the
        // version check above, sees the completed object.
        fallbackProvider?.save(configuration)
        return true
    }

    suspend fun fetchConfiguration(): Boolean {
        Logger.debug(this, "Fetching configuration list...")
        // The request runs on the IO dispatcher and the call suspends until the when-branch result
        // arrives.
        return GlobalScope.async(Dispatchers.IO) {
            try {
                val response = retrofitClient.api.getConfig()
                Logger.info(this, "Configuration fetched: $response")

                when (response.code()) {
                    HttpStatusCode.FORBIDDEN.value -> handleForbidden()
                    HttpStatusCode.NOT_FOUND.value -> handleNotFound()
                    HttpStatusCode.OK.value -> processResponse(response)
                    else -> useFallbackConfiguration()
                }
            } catch (e: Exception) {
                // Any exception thrown by the request or a handler lands here and takes the
                // fallback path, which returns true.
                Logger.warning(this, "Fetching configuration error. $e")
                useFallbackConfiguration()
            }
        }.await()
    }
}
