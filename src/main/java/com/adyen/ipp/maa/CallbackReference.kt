/*
 * One-argument function object that holds a single receiver, which may be null.
 */
package com.adyen.ipp.maa

internal class CallbackReference(
    private val receiver: Any?,
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = TODO()
}
