/*
 * Suspension record for a HostAppInfoLoader suspend call: step is the resume label, and config and
 * hostAppInfo keep the typed inputs. Token, response, result and pending hold untyped values
 * across suspensions.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.adyen.ipp.maa

import com.adyen.ipp.core.api.android.HostAppInfo

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class HostAppInfoContinuation(
    val owner: HostAppInfoLoader,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var config: ThreatConfig? = null

    var hostAppInfo: HostAppInfo? = null

    var token: Any? = null

    var response: Any? = null

    var result: Any? = null

    var pending: Any? = null

    var step: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? = TODO()
}
