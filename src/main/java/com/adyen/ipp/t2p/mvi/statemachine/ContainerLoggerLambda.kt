/*
 * Wraps a suspendable two-argument function that captures a Container and a Logger, with its body
 * in the ipp_pttp native library. The native setup array gives the arity at index 1 and the
 * completion at index 3, and init passes this object and the array back. The companion also turns
 * the logger into a one-argument function that forwards a String to the native method a. Its cast
 * throws for a null or non-String message before a is reached.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.adyen.ipp.t2p.mvi.statemachine

import com.adyen.ipp.core.api.di.Container
import com.adyen.ipp.core.logging.api.Logger
import ipp_pttp.Loader
import ipp_pttp.Value
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlin.reflect.KProperty

// The superclass arguments come from the native setup call.
class ContainerLoggerLambda private constructor(
    @JvmField val container: Container,
    @JvmField val logger: Logger,
    arguments: Array<Any?>,
) : SuspendLambda((arguments[1] as Value).i, arguments[3] as Continuation<Any?>?), Function2<Any?, Any?, Any?> {
    /**
     * This single public slot and the label start as null and 0, and native code holding this
     * object can use them directly.
     */
    @JvmField var spilled0: Any? = null
    @JvmField var label: Int = 0
    @JvmField var argument: Any? = null

    init {
        `$ipp_pttp$E5b6d658b`(this, arguments)
    }

    constructor(
        container: Container,
        logger: Logger,
        completion: Continuation<*>?,
    ) : this(container, logger, `$ipp_pttp$B5b6d658b`(container, logger, completion))

    external override fun create(
        result: Any?,
        completion: Continuation<*>,
    ): Continuation<Unit>

    external override fun invoke(
        p1: Any?,
        p2: Any?,
    ): Any?

    public external override fun invokeSuspend(result: Result<Any?>): Any?

    companion object {
        // No Kotlin code in this class assigns it, so it may be null when read.
        @JvmField var delegatedProperties: Array<KProperty<*>>? = null

        init {
            System.loadLibrary("ipp_pttp")
            Loader.l(-1386527917)
            `$ipp_pttp$COI`()
        }

        @JvmStatic
        private external fun `$ipp_pttp$B5b6d658b`(
            p0: Container,
            p1: Logger,
            p2: Continuation<*>?,
        ): Array<Any?>

        // Wraps the native logging call as a one-argument function.
        @JvmStatic
        private fun createLogFunction(logger: Logger): (Any?) -> Any? = { message -> a(logger, message as String) }

        // Runs from the companion initializer only after the library is loaded and Loader.l has
        // been called.
        @JvmStatic
        private external fun `$ipp_pttp$COI`()

        @JvmStatic
        private external fun `$ipp_pttp$E5b6d658b`(
            p0: Any?,
            p1: Any?,
        )

        // Declared nullable so the method returns a kotlin.Unit object instead of void.
        @JvmStatic
        external fun a(
            p0: Logger,
            p1: String,
        ): Unit?
    }
}
