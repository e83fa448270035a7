package com.adyen.ipp.core.api.machine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.nsk.kstatemachine.transition.TransitionParams

/**
 * [AdyenState] with [AdyenEvent] handling
 */
internal interface AdyenEventState<Event : AdyenEvent> : AdyenState {
    /**
     * Scope for this state's coroutine work. onState is an extension on CoroutineScope, so the
     * scope it is called on owns the returned Job.
     */
    val coroutineScope: CoroutineScope

    /**
     * Called when entering state, does nothing by default
     */
    suspend fun onStateEnterSuspendingMachine(event: Event?, params: TransitionParams<*>) {}

    /**
     * Called when exiting state, does nothing by default
     */
    suspend fun onStateExitSuspendingMachine(params: TransitionParams<*>) {}

    /**
     * A simple method to get event data without the need to define an extra listener
     */
    fun onEventData(event: Event) {}

    /**
     * Launches an empty coroutine by default
     */
    fun CoroutineScope.onState(event: Event): Job = launch {
    }
}
