/*
 * Suspend block over a CoroutineScope that captures a list of ThreatConfig entries together with a
 * ThreatConfigChecker. create copies these captures into a new instance for each start, invoke
 * starts it, and invokeSuspend resumes it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.adyen.ipp.maa

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope

internal class ThreatConfigLambda(
    private val threatConfigs: List<ThreatConfig>,
    private val checker: ThreatConfigChecker,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = TODO()

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? = TODO()

    public override fun invokeSuspend(result: Result<Any?>): Any? = TODO()
}
