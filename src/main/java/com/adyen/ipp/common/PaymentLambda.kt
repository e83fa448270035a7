/*
 * Suspend lambda bound to a SeedProvider that takes one value plus its continuation as a
 * Function2, with body, create and invoke external. Construction follows the same steps as
 * PaymentInterfaceLambda: a native routine builds an array, the arity comes from index 1 and the
 * completion from index 2, and init hands the array to a second routine.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.adyen.ipp.common

import ipp_pc.Loader
import ipp_pc.Value
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

public class PaymentLambda private constructor(
    private val service: SeedProvider,
    values: Array<Any?>,
) : SuspendLambda((values[1] as Value).i, values[2] as Continuation<Any?>?), Function2<Any?, Any?, Any?> {

    public constructor(service: SeedProvider, completion: Continuation<Any?>?) :
        this(service, `$ipp_pc$Bc86c8224`(service, completion))

    @JvmField public var `L$0`: Any? = null
    @JvmField public var `L$1`: Any? = null
    @JvmField public var `L$2`: Any? = null
    @JvmField public var `L$3`: Any? = null
    @JvmField public var `L$4`: Any? = null
    @JvmField public var `L$5`: Any? = null
    @JvmField public var label: Int = 0
    @JvmField public var `L$6`: Any? = null

    /**
     * This block comes after every field, label and L$6 included, so their initializers cannot
     * overwrite what native code assigns.
     */
    init {
        // The fields are assigned by native code
        `$ipp_pc$Ec86c8224`(this, values)
    }

    public external override fun invokeSuspend(result: Result<Any?>): Any?
    external override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit>
    external override fun invoke(value: Any?, completion: Any?): Any?

    private companion object {
        init {
            Loader.l(-1041062085)
        }

        @JvmStatic
        private external fun `$ipp_pc$Bc86c8224`(p0: SeedProvider, p1: Continuation<*>?): Array<Any?>

        @JvmStatic
        private external fun `$ipp_pc$Ec86c8224`(p0: Any?, p1: Any?)
    }
}
