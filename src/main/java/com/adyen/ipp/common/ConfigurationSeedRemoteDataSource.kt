/*
 * Fetches the SoftPOS configuration and returns its seed on success; on failure it logs the error
 * at debug level and returns SeedError.ApiConfigUnavailable, so callers never see the underlying
 * error.
 */
package com.adyen.ipp.common

import com.adyen.ipp.core.logging.api.Logger
import com.adyen.ipp.core.logging.api.d
import com.adyen.ipp.networking.api.seed.SeedError
import com.adyen.ipp.networking.api.seed.SeedRemoteDataSource
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import com.github.michaelbull.result.mapBoth

/**
 * Remote data source that provides the seed from the SoftPOS configuration API.
 */
public class ConfigurationSeedRemoteDataSource(
    private val softPosConfigApi: SoftPosConfigApi,
    private val logger: Logger,
) : SeedRemoteDataSource {

    override suspend fun getRemoteSeed(): Result<*, *> {
        // The cast requires the injected api to be a SoftPosConfigApiImpl; any other
        // implementation throws ClassCastException here.
        return (softPosConfigApi as SoftPosConfigApiImpl).getSoftPosConfig().mapBoth(
            success = { Ok(it.seed) },
            failure = {
                logger.d(TAG, "Could not get seed: $it")
                Err(SeedError.ApiConfigUnavailable)
            }
        )
    }

    private companion object {
        const val TAG = "ConfigurationSeedRemoteDataSource"
    }
}
