/*
 * Two-argument suspend block that receives a CoroutineScope and keeps, as its only captured state,
 * the InstallationIdRepository it was built with.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.adyen.ipp.maa

import com.adyen.ipp.networking.api.authentication.domain.InstallationIdRepository

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body run with the captured [InstallationIdRepository].
 */
internal class InstallationIdRegistrationLambda(
    private val installationIdRepository: InstallationIdRepository,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    /**
     * Returns a fresh instance tied to the given completion, so each launch gets its own state
     * rather than reusing this one.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = TODO()

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? = TODO()

    public override fun invokeSuspend(result: Result<Any?>): Any? = TODO()
}
