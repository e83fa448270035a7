/*
 * Wraps a suspendable two-argument function that captures one Lazy value, with its body in the
 * ipp_pttp native library. Because only one value is captured, the completion sits at index 2 of
 * the native setup array rather than index 3. The arity still comes from the Value at index 1.
 * Init then passes this object and the array to native code.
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
class LazyStateLambda private constructor(
    @JvmField val lazyDependency: Lazy<*>,
    arguments: Array<Any?>,
) : SuspendLambda((arguments[1] as Value).i, arguments[2] as Continuation<Any?>?), Function2<Any?, Any?, Any?> {
    /**
     * Initialized before init runs, so whatever the native setup call stores here remains.
     */
    @JvmField var argument: Any? = null

    init {
        `$ipp_pttp$Ecb0f76f9`(this, arguments)
    }

    constructor(
        lazyDependency: Lazy<*>,
        completion: Continuation<Any?>?,
    ) : this(lazyDependency, `$ipp_pttp$Bcb0f76f9`(lazyDependency, completion))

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
            // Loading happens in the companion initializer, so it precedes every external call,
            // including the setup call made by the public constructor.
            System.loadLibrary("ipp_pttp")
            Loader.l(591603176)
        }

        @JvmStatic
        private external fun `$ipp_pttp$Bcb0f76f9`(
            p0: Lazy<*>,
            p1: Continuation<*>?,
        ): Array<Any?>

        @JvmStatic
        private external fun `$ipp_pttp$Ecb0f76f9`(
            p0: Any?,
            p1: Any?,
        )
    }
}
