/*
 * Resolves a hostname to IP addresses for JavaScript within a bounded wait, and answers by
 * resolving the promise with a status map rather than rejecting. A cached pool runs the blocking
 * lookup while a single-thread scheduler fires the timeout. An AtomicBoolean shared by both lets
 * only the first finisher resolve the promise. Every outcome map is built by result, which echoes
 * correlationId and the elapsed time.
 */
package com.alrivik.networkdiagnostics

import android.os.SystemClock
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class NetworkDiagnosticsModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    private val resolver = Executors.newCachedThreadPool()
    private val timeoutScheduler = Executors.newSingleThreadScheduledExecutor()

    override fun getName() = "NetworkDiagnosticsModule"

    @ReactMethod
    fun resolveDns(hostname: String, requestedTimeoutMs: Double, correlationId: String, promise: Promise) {
        val host = hostname.trim()
        // The JavaScript number is truncated, then clamped: 0 or negative gives 1 ms, 2500.9 gives
        // 2500, and 45000 gives 30000.
        val timeoutMs = requestedTimeoutMs.toLong().coerceIn(1L, 30_000L)
        // elapsedRealtime is monotonic, so reported durations do not jump when the wall clock
        // changes.
        val startedAt = SystemClock.elapsedRealtime()
        val resolved = AtomicBoolean(false)

        // Whitespace-only input such as "  " also lands here. It reports a duration of 0 and
        // schedules no timeout.
        if (host.isEmpty()) {
            promise.resolve(result("failed", "dns-invalid-hostname", host, correlationId, 0, null, "INVALID_HOSTNAME", "Hostname is empty"))
            return
        }

        // If this fires first, the lookup keeps running, but its result is dropped because its
        // compareAndSet fails.
        val timeout = timeoutScheduler.schedule(Runnable {
            if (resolved.compareAndSet(false, true)) {
                promise.resolve(result("failed", "dns-timeout", host, correlationId, SystemClock.elapsedRealtime() - startedAt, null, "DNS_TIMEOUT", "DNS resolution timed out"))
            }
        }, timeoutMs, TimeUnit.MILLISECONDS)

        resolver.execute {
            try {
                // Addresses without a textual form are dropped. Duplicates are removed while
                // keeping the first-seen order.
                val addresses = InetAddress.getAllByName(host).mapNotNull { it.hostAddress }.distinct()
                if (resolved.compareAndSet(false, true)) {
                    // This does not interrupt the timer. If the timer is already running, it loses
                    // the compareAndSet and does nothing.
                    timeout.cancel(false)
                    promise.resolve(result("passed", "dns-resolved", host, correlationId, SystemClock.elapsedRealtime() - startedAt, addresses, null, null))
                }
            } catch (error: UnknownHostException) {
                // This handler comes before the generic one, so a missing host reports
                // UNKNOWN_HOST instead of an exception class name.
                if (resolved.compareAndSet(false, true)) {
                    timeout.cancel(false)
                    promise.resolve(result("failed", "dns-not-found", host, correlationId, SystemClock.elapsedRealtime() - startedAt, null, "UNKNOWN_HOST", error.message ?: "DNS returned no address"))
                }
            } catch (error: Exception) {
                if (resolved.compareAndSet(false, true)) {
                    timeout.cancel(false)
                    // The error code is the exception's simple class name, for example
                    // SecurityException.
                    promise.resolve(result("failed", "dns-error", host, correlationId, SystemClock.elapsedRealtime() - startedAt, null, error.javaClass.simpleName, error.message ?: "DNS resolution failed"))
                }
            }
        }
    }

    /**
     * Keys for addresses, errorCode and errorMessage are left out when those values are null.
     * Messages are cut to 300 characters, and the duration is sent as a double.
     */
    private fun result(status: String, result: String, hostname: String, correlationId: String, durationMs: Long, addresses: List<String>?, errorCode: String?, errorMessage: String?): WritableMap {
        return Arguments.createMap().apply {
            putString("status", status)
            putString("result", result)
            putString("hostname", hostname)
            putString("correlationId", correlationId)
            putDouble("durationMs", durationMs.toDouble())
            addresses?.let { putArray("addresses", Arguments.createArray().also { array -> it.forEach(array::pushString) }) }
            errorCode?.let { putString("errorCode", it) }
            errorMessage?.let { putString("errorMessage", it.take(300)) }
        }
    }

    /**
     * Stops both executors when the module is torn down. shutdownNow tries to interrupt running
     * lookups and discards pending timeouts.
     */
    override fun invalidate() {
        resolver.shutdownNow()
        timeoutScheduler.shutdownNow()
        super.invalidate()
    }
}
