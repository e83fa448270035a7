/*
 * InstantRepository over a LocalDataSource with a Logger, offering suspend save, load and clear
 * operations for a java.time.Instant.
 */
package com.adyen.ipp.maa

import com.adyen.ipp.core.logging.api.Logger
import com.adyen.ipp.networking.api.data.local.datasource.LocalDataSource

import java.time.Instant

internal class StoredInstantRepository(
    val dataSource: LocalDataSource,
    val logger: Logger,
) : InstantRepository {
    suspend fun saveInstant(instant: Instant): Any? = TODO()

    suspend fun loadInstant(): Any? = TODO()

    suspend fun clearInstant(): Any? = TODO()
}
