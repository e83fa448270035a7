/*
 * Continuation for a suspending MessageSender call that keeps its saved state in public fields,
 * among them one typed Mutex and two Int slots, while invokeSuspend is external.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.adyen.ipp.common

import ipp_pc.Loader
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlinx.coroutines.sync.Mutex

public class MutexLockContinuation(
    private val owner: MessageSender,
    completion: ContinuationImpl?,
) : ContinuationImpl(completion) {
    @JvmField public var `L$0`: Any? = null
    @JvmField public var `L$1`: Any? = null
    @JvmField public var `L$2`: Mutex? = null
    @JvmField public var `L$3`: Any? = null
    @JvmField public var `L$4`: Any? = null
    @JvmField public var `L$5`: Any? = null
    @JvmField public var `I$0`: Int = 0
    @JvmField public var `I$1`: Int = 0
    @JvmField public var result: Any? = null
    @JvmField public var label: Int = 0

    public external override fun invokeSuspend(result: Result<Any?>): Any?

    private companion object {
        init {
            // The companion's init block runs once, when the class is initialized, before any
            // instance exists.
            Loader.l(704024069)
        }
    }
}
