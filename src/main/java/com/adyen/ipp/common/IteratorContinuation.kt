/*
 * Continuation frame for a suspend method of ItemOwner: the fields hold values kept across
 * suspensions, and invokeSuspend resumes the method. invokeSuspend is external, so its body is not
 * in Kotlin.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.adyen.ipp.common

import ipp_pc.Loader
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class IteratorContinuation(
    @JvmField val owner: ItemOwner,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    @JvmField
    var value: Any? = null
    @JvmField
    var element: Any? = null
    @JvmField
    var iterator: Iterator<*>? = null
    @JvmField
    var current: Any? = null
    @JvmField
    var result: Any? = null
    /**
     * The resume point inside the suspend method; 0 before the first run.
     */
    @JvmField
    var label: Int = 0

    public external override fun invokeSuspend(result: Result<Any?>): Any?

    companion object {
        init {
            // Runs when the class is initialised, so it comes before any invokeSuspend call.
            Loader.l(-1107962656)
        }
    }
}
