/*
 * Builds a suspendable two-argument function around a single Lazy value, leaving its body to the
 * ipp_pttp native library. Construction runs in a fixed order. Native code first builds a setup
 * array from the Lazy and the completion. The superclass then takes its arity from index 1 and its
 * completion from index 2. Next the argument field is set to null. Only then does init hand this
 * object and the array to native code.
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
class LazyTaskLambda private constructor(
    @JvmField val lazyDependency: Lazy<*>,
    arguments: Array<Any?>,
) : SuspendLambda((arguments[1] as Value).i, arguments[2] as Continuation<Any?>?), Function2<Any?, Any?, Any?> {
    @JvmField var argument: Any? = null

    init {
        `$ipp_pttp$Ecb39bd7c`(this, arguments)
    }

    constructor(
        lazyDependency: Lazy<*>,
        completion: Continuation<Any?>?,
    ) : this(lazyDependency, `$ipp_pttp$Bcb39bd7c`(lazyDependency, completion))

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
            Loader.l(-2051173438)
        }

        @JvmStatic
        private external fun `$ipp_pttp$Bcb39bd7c`(
            p0: Lazy<*>,
            p1: Continuation<*>?,
        ): Array<Any?>

        @JvmStatic
        private external fun `$ipp_pttp$Ecb39bd7c`(
            p0: Any?,
            p1: Any?,
        )
    }
}
