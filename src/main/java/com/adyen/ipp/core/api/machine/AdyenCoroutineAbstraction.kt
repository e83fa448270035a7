/*
 * Runs state machine work in the coroutine context of machineScope, for both the blocking and the
 * suspending entry points the library calls. It also carries a second scope and a dispatcher
 * provider, which the state accessor in AdyenStateKt reads back by casting the machine's
 * abstraction to this class.
 */
package com.adyen.ipp.core.api.machine

import com.adyen.ipp.core.api.coroutine.CoroutineDispatcherProvider
import kotlinx.coroutines.CoroutineScope
import ru.nsk.kstatemachine.coroutines.CoroutineAbstraction

/**
 * A [CoroutineAbstraction] implementation with additional [CoroutineDispatcherProvider]
 *
 * [machineScope] provides the context for [runBlocking] and [withContext]
 */
internal class AdyenCoroutineAbstraction(
    private val machineScope: CoroutineScope,
    val coroutineScope: CoroutineScope,
    val coroutineDispatcherProvider: CoroutineDispatcherProvider,
) : CoroutineAbstraction {
    /**
     * Blocks the calling thread until block returns, running it with machineScope's context
     * elements.
     */
    override fun <R : Any?> runBlocking(block: suspend () -> R) = kotlinx.coroutines.runBlocking(machineScope.coroutineContext) {
        block()
    }

    /**
     * Suspends the caller and switches to machineScope's context for block, then returns its
     * result.
     */
    override suspend fun <R : Any?> withContext(block: suspend () -> R) = kotlinx.coroutines.withContext(machineScope.coroutineContext) {
        block()
    }
}
