/*
 * Persists paired wall-clock and elapsed-since-boot readings as longs in a LocalDataSource and
 * reads them back as one SavedTimestamps. Clock sources are injected as providers, so the private
 * constructor can take fixed clocks. Any storage read failure is logged and returned as a
 * MonitoringError.
 */
package com.adyen.ipp.maa

import android.os.SystemClock

import com.adyen.ipp.core.logging.api.Logger
import com.adyen.ipp.core.logging.api.e
import com.adyen.ipp.maa.api.model.MonitoringError
import com.adyen.ipp.networking.api.data.local.datasource.LocalDataSource
import com.adyen.ipp.networking.api.data.local.datasource.getLong
import com.adyen.ipp.networking.api.data.local.datasource.saveLong
import com.github.michaelbull.result.Result
import com.github.michaelbull.result.flatMap
import com.github.michaelbull.result.map
import com.github.michaelbull.result.mapError

/**
 * [TimestampRepository] backed by [LocalDataSource].
 */
internal class WallClockTimestampRepository private constructor(
    val localDataSource: LocalDataSource,
    val logger: Logger,
    val wallClockProvider: WallClockProvider,
    val systemTimeProvider: SystemTimeProvider,
) : TimestampRepository {
    /**
     * Wires the real clocks; elapsedRealtime keeps counting through deep sleep and restarts only
     * on reboot.
     */
    constructor(
        localDataSource: LocalDataSource,
        logger: Logger,
    ) : this(
        localDataSource = localDataSource,
        logger = logger,
        wallClockProvider = WallClockProvider { System.currentTimeMillis() },
        systemTimeProvider = SystemTimeProvider { SystemClock.elapsedRealtime() },
    )

    /**
     * flatMap short-circuits: if the wall-clock read fails, the monotonic key is never read and
     * that first error is returned.
     */
    override suspend fun readTimestamps(): Result<SavedTimestamps, MonitoringError> =
        readSavedTimestamp(TimestampKey.WALL_CLOCK.name, "wall clock").flatMap { lastUtcTimestamp ->
            readSavedTimestamp(TimestampKey.MONOTONIC.name, "monotonic").map { lastMonotonicTimestamp ->
                SavedTimestamps(
                    lastUtcTimestamp = lastUtcTimestamp,
                    lastMonotonicTimestamp = lastMonotonicTimestamp,
                )
            }
        }

    override suspend fun saveTimestamps() {
        // Both clocks are sampled before either write, so the stored pair describes nearly the
        // same moment.
        val currentUtcTimestamp = wallClockProvider.currentTimeMillis()
        val currentMonotonicTimestamp = systemTimeProvider.elapsedRealtime()

        localDataSource.saveLong(TimestampKey.WALL_CLOCK.name, currentUtcTimestamp)
        localDataSource.saveLong(TimestampKey.MONOTONIC.name, currentMonotonicTimestamp)
    }

    suspend fun readSavedTimestamp(
        key: String,
        label: String,
    ): Result<Long, MonitoringError> = localDataSource.getLong(key).mapError {
        // A failure on either key maps to the same MonotonicTimestampLocalStorageError, and only
        // the logged label tells them apart.
        logger.e(TAG, "failed to get saved $label timestamp: ${it.message}")
        MonitoringError.MonotonicTimestampLocalStorageError(it)
    }

    internal companion object {
        private const val TAG = "WallClockTimestampRepository"
    }
}
