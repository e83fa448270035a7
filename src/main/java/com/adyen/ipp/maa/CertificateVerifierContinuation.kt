/*
 * Suspension record for CertificateVerifier's suspend work: state selects where to resume, and
 * value carries the last result forward between resumptions.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.adyen.ipp.maa

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class CertificateVerifierContinuation(
    val owner: CertificateVerifier,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var value: Any? = null

    var state: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? = TODO()
}
