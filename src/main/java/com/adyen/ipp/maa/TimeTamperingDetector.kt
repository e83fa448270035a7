/*
 * Decides whether the device clock has been tampered with by comparing how far the wall clock and
 * the monotonic clock have moved since a saved pair of readings. detect reads the stored pair from
 * the repository, reads both clocks now, and compares the two elapsed spans. Any gap larger than
 * the tolerance yields an ACTIVE threat. A failed read or a reboot yields RESOLVED. The repository
 * is only read here, never written.
 */
package com.adyen.ipp.maa

import android.os.SystemClock
import com.adyen.ipp.core.api.android.HostAppInfo
import com.adyen.ipp.core.logging.api.Logger
import com.adyen.ipp.core.logging.api.d
import com.adyen.ipp.maa.api.model.AdyenThreat
import com.adyen.ipp.maa.api.model.ThreatStatus
import com.adyen.ipp.maa.api.model.toDomain
import com.github.michaelbull.result.fold
import kotlin.math.abs

class TimeTamperingDetector(
    private val wallClockTimestampRepository: TimestampRepository,
    private val logger: Logger,
) : ThreatDetector {

    /**
     * Elapsed realtime keeps counting through sleep and is unaffected by user clock changes, so it
     * is the reference span, but it restarts at boot.
     */
    private val systemTimeProvider: SystemTimeProvider = SystemTimeProvider { SystemClock.elapsedRealtime() }
    /**
     * The wall clock can be changed by the user or the network, so it is the value under test.
     */
    private val wallClockProvider: WallClockProvider = WallClockProvider { System.currentTimeMillis() }
    /**
     * Sixty seconds of allowed disagreement between the two spans before the clock counts as
     * tampered.
     */
    private val toleranceMillis = 60_000L

    override suspend fun detect(threat: ThreatConfig, context: HostAppInfo): AdyenThreat {
        // Both branches return a ThreatStatus, so the threat object is always built, even when the
        // stored timestamps cannot be read.
        val threatStatus: ThreatStatus = wallClockTimestampRepository.readTimestamps().fold(
            failure = { error ->
                logger.d(
                    TAG,
                    "failed to get saved timestamps, deferring tampering check: $error",
                )
                ThreatStatus.RESOLVED
            },
            success = { savedTimestamps ->
                val storedWallClock = savedTimestamps.wallClock
                val storedMonotonic = savedTimestamps.monotonic

                val currentWallClock = wallClockProvider.currentTimeMillis()
                val currentMonotonic = systemTimeProvider.now()

                when {
                    // A current monotonic value below the stored one can only follow a reboot, so
                    // the spans are not comparable.
                    currentMonotonic < storedMonotonic -> {
                        // monotonic clock has reset meaning that device has rebooted, so we
                        // cannot reliably compare timestamps - deferring tampering check
                        logger.d(
                            TAG,
                            "monotonic clock reset detected (device rebooted), deferring " +
                                "tampering check (storedMonotonic=${storedMonotonic}ms, " +
                                "currentMonotonic=${currentMonotonic}ms)",
                        )
                        ThreatStatus.RESOLVED
                    }

                    else -> {
                        // Example: stored wall 1,000,000 and monotonic 500,000, now wall 1,200,000
                        // and monotonic 560,000, gives deltas 200,000 and 60,000 and a drift of
                        // 140,000, which means tampered.
                        val wallClockDelta = currentWallClock - storedWallClock
                        val monotonicDelta = currentMonotonic - storedMonotonic
                        // abs makes the check catch the wall clock moved either backwards or
                        // forwards.
                        val drift = abs(wallClockDelta - monotonicDelta)

                        // Strictly greater, so a drift of exactly 60,000 ms still counts as
                        // untampered.
                        val isTampered = drift > toleranceMillis
                        if (isTampered) {
                            logger.d(
                                TAG,
                                "clock drift detected: ${drift}ms exceeds tolerance of " +
                                    "${toleranceMillis}ms (wallClockDelta=${wallClockDelta}ms, " +
                                    "monotonicDelta=${monotonicDelta}ms)",
                            )
                        }

                        if (isTampered) {
                            logger.d(TAG, "local time tampering has been detected")
                            ThreatStatus.ACTIVE
                        } else {
                            ThreatStatus.RESOLVED
                        }
                    }
                }
            },
        )

        // Type and name are fixed strings; only status and the configured severity vary between
        // calls.
        return ThreatFactory.create(
            context = context,
            type = "LOCAL_TIME_TAMPERING",
            name = "LOCAL_TIME_TAMPERING",
            description = "Device clock has been tampered with",
            status = threatStatus,
            severity = threat.severity.toDomain(),
        )
    }

    companion object {
        private const val TAG = "TimeTamperingDetector"
    }
}
