/*
 * Wraps a suspendable two-argument function that captures one Lazy value; its create, invoke and
 * invokeSuspend are native methods in ipp_pttp. The native setup array supplies the arity as a
 * Value at index 1 and the completion at index 2. A wrong type at either index throws
 * ClassCastException during construction. Init then passes this object and the array back to
 * native code.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.adyen.ipp.t2p.mvi.statemachine

import ipp_pttp.Loader
import ipp_pttp.Value
import kotlin.Lazy
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

// The superclass arguments come from the native setup call.
class LazyFlowLambda private constructor(
    @JvmField val lazyDependency: Lazy<*>,
    arguments: Array<Any?>,
) : SuspendLambda((arguments[1] as Value).i, arguments[2] as Continuation<Any?>?), Function2<Any?, Any?, Any?> {
    /**
     * Initialized before init runs, so whatever native setup writes here is not reset to null
     * afterwards.
     */
    @JvmField var argument: Any? = null

    init {
        `$ipp_pttp$Ecb2ba5fb`(this, arguments)
    }

    constructor(
        lazyDependency: Lazy<*>,
        completion: Continuation<Any?>?,
    ) : this(lazyDependency, `$ipp_pttp$Bcb2ba5fb`(lazyDependency, completion))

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
        init {
            System.loadLibrary("ipp_pttp")
            Loader.l(-221322518)
        }

        @JvmStatic
        private external fun `$ipp_pttp$Bcb2ba5fb`(
            p0: Lazy<*>,
            p1: Continuation<*>?,
        ): Array<Any?>

        @JvmStatic
        private external fun `$ipp_pttp$Ecb2ba5fb`(
            p0: Any?,
            p1: Any?,
        )
    }
}
