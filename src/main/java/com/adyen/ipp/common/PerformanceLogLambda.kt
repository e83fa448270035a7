/*
 * A two-argument suspend lambda that writes a PerformanceLog's name to logger.performance. create
 * and invoke both build a fresh instance that holds the received log, and invokeSuspend finishes
 * in one step without suspending and returns Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.adyen.ipp.common

import com.adyen.ipp.api.internal.logging.PerformanceLog
import com.adyen.ipp.core.logging.api.Logger
import com.adyen.ipp.core.logging.api.performance
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

// Suspend lambda that writes a performance entry for the received PerformanceLog
class PerformanceLogLambda(val logger: Logger, continuation: Continuation<Any?>?) : SuspendLambda(2, continuation), Function2<Any?, Any?, Any?> {
    /**
     * Set only by create or invoke; invokeSuspend casts it to PerformanceLog, so any other type
     * throws ClassCastException.
     */
    var log: Any? = null
    override fun create(log: Any?, continuation: Continuation<*>): Continuation<Unit> {
        val lambda = PerformanceLogLambda(logger, continuation as Continuation<Any?>)
        lambda.log = log
        return lambda
    }

    /**
     * A new instance is built on every call, so separate invocations never share the log field.
     */
    override fun invoke(log: Any?, continuation: Any?): Any? {
        val lambda = PerformanceLogLambda(logger, continuation as Continuation<Any?>?)
        lambda.log = log as PerformanceLog
        return lambda.invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val log = log as PerformanceLog
        // A failed Result is rethrown here, before anything is logged.
        result.getOrThrow()
        logger.performance(log.name)
        return Unit
    }
}
