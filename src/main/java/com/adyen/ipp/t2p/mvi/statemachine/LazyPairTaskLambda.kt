/*
 * Wraps a suspendable two-argument function that captures two Lazy values, whose create, invoke
 * and invokeSuspend bodies live in the ipp_pttp native library. Construction runs in a fixed
 * order: native code builds a setup array from both Lazy values and the completion. The superclass
 * then takes the arity from the Value at index 1 and the completion from index 3. Last, init hands
 * this object and the array back to native code.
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
class LazyPairTaskLambda private constructor(
    @JvmField val firstLazy: Lazy<*>,
    @JvmField val secondLazy: Lazy<*>,
    arguments: Array<Any?>,
) : SuspendLambda((arguments[1] as Value).i, arguments[3] as Continuation<Any?>?), Function2<Any?, Any?, Any?> {
    /**
     * Its initializer comes before the init block, so the native setup call can fill it without
     * the null assignment clobbering the result.
     */
    @JvmField var argument: Any? = null

    init {
        `$ipp_pttp$Ef241c63a`(this, arguments)
    }

    constructor(
        firstLazy: Lazy<*>,
        secondLazy: Lazy<*>,
        completion: Continuation<Any?>?,
    ) : this(firstLazy, secondLazy, `$ipp_pttp$Bf241c63a`(firstLazy, secondLazy, completion))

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
            Loader.l(1869785675)
        }

        @JvmStatic
        private external fun `$ipp_pttp$Bf241c63a`(
            p0: Lazy<*>,
            p1: Lazy<*>,
            p2: Continuation<*>?,
        ): Array<Any?>

        @JvmStatic
        private external fun `$ipp_pttp$Ef241c63a`(
            p0: Any?,
            p1: Any?,
        )
    }
}
