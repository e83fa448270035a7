/*
 * Continuation that keeps the saved state of a suspending SeedProvider call in public fields,
 * while its resume logic is an external method bound outside Kotlin.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.adyen.ipp.common

import ipp_pc.Loader
import kotlin.coroutines.jvm.internal.ContinuationImpl

public class GetSeedContinuation(
    private val service: SeedProvider,
    completion: ContinuationImpl?,
) : ContinuationImpl(completion) {
    @JvmField public var `L$0`: Any? = null
    @JvmField public var `L$1`: Any? = null
    @JvmField public var `L$2`: Any? = null
    @JvmField public var `L$3`: Any? = null
    @JvmField public var result: Any? = null
    @JvmField public var label: Int = 0

    /**
     * A missing native implementation shows up only at the first resume, as UnsatisfiedLinkError.
     */
    public external override fun invokeSuspend(result: Result<Any?>): Any?

    private companion object {
        init {
            Loader.l(540053671)
        }
    }
}
