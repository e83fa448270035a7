/*
 * Builds a suspendable two-argument function that captures two Lazy values and leaves create,
 * invoke and invokeSuspend to the ipp_pttp native library. The public constructor asks native code
 * for a setup array. The private constructor reads the arity from the Value at index 1 and the
 * completion from index 3. The init block then passes this object and that same array back to
 * native code. A short array, or a non-Value at index 1, throws before the object is usable.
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
class LazyPairLambda private constructor(
    @JvmField val firstLazy: Lazy<*>,
    @JvmField val secondLazy: Lazy<*>,
    arguments: Array<Any?>,
) : SuspendLambda((arguments[1] as Value).i, arguments[3] as Continuation<Any?>?), Function2<Any?, Any?, Any?> {
    /**
     * Declared before the init block, so its null initializer runs first and any value the native
     * setup call writes here is kept rather than overwritten.
     */
    @JvmField var argument: Any? = null

    init {
        `$ipp_pttp$Ef233aeb9`(this, arguments)
    }

    constructor(
        firstLazy: Lazy<*>,
        secondLazy: Lazy<*>,
        completion: Continuation<Any?>?,
    ) : this(firstLazy, secondLazy, `$ipp_pttp$Bf233aeb9`(firstLazy, secondLazy, completion))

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
            Loader.l(658666526)
        }

        @JvmStatic
        private external fun `$ipp_pttp$Bf233aeb9`(
            p0: Lazy<*>,
            p1: Lazy<*>,
            p2: Continuation<*>?,
        ): Array<Any?>

        @JvmStatic
        private external fun `$ipp_pttp$Ef233aeb9`(
            p0: Any?,
            p1: Any?,
        )
    }
}
