/*
 * Returns a configuration snapshot from the local source when it loads and is still in date, and
 * otherwise from the remote source; clear empties the repository. Both methods cast the repository
 * to ConfigurationRepositoryImpl, so any other implementation fails with ClassCastException.
 */
package com.adyen.ipp.common

import com.adyen.ipp.api.internal.configuration.ConfigurationError
import com.adyen.ipp.api.internal.configuration.ConfigurationHandler
import com.adyen.ipp.api.internal.configuration.model.ConfigurationSnapshot
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Result

public class ConfigurationHandlerImpl(
    private val configurationRepository: ConfigurationRepository,
) : ConfigurationHandler {
    override suspend fun fetch(forceRetrieve: Boolean): Result<ConfigurationSnapshot, ConfigurationError> {
        var result = (configurationRepository as ConfigurationRepositoryImpl).load(LocalConfigurationSource)
        if (result.isOk) {
            val snapshot = result.value
            // A snapshot whose scheduled maintenance time has passed counts as missing
            if (System.currentTimeMillis() >= snapshot.scheduledMaintenance && !forceRetrieve) {
                result = Err(ConfigurationError.ConfigurationNotFoundError)
            }
        }
        if (result.isOk) {
            return result
        }
        // The remote result is returned as it is, error included, with no further fallback.
        return (configurationRepository as ConfigurationRepositoryImpl).load(RemoteConfigurationSource)
    }

    override suspend fun clear() {
        (configurationRepository as ConfigurationRepositoryImpl).clear()
    }
}
