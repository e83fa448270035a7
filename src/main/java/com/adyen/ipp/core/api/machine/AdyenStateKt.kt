package com.adyen.ipp.core.api.machine

import com.adyen.ipp.core.api.coroutine.CoroutineDispatcherProvider
import kotlin.time.Duration.Companion.milliseconds

private var defaultTimeout = 100.milliseconds

/**
 * Adyen's [CoroutineDispatcherProvider] accessor for [AdyenEventState]
 */
internal val <Event : AdyenEvent> AdyenEventState<Event>.coroutineDispatcherProvider: CoroutineDispatcherProvider
    get() = (machine.coroutineAbstraction as AdyenCoroutineAbstraction).coroutineDispatcherProvider

/**
 * Finds the closest ancestor of type [Parent]
 *
 * @throws IllegalStateException when the state cannot be found
 */
internal inline fun <reified Parent : AdyenState> AdyenState.requireParent(): Parent {
    // The search starts at the parent, so this state never matches itself.
    var nextParent = parent
    while (nextParent != null) {
        if (nextParent is Parent)
            return nextParent
        nextParent = nextParent.parent
    }

    // Reached only after walking past the root without a match.
    error("Cannot find parent of type `${Parent::class.simpleName}`!")
}

/**
 * Process event ignoring [IllegalArgumentException] thrown by the state machine
 */
internal suspend fun <Event : AdyenEvent> AdyenState.processEvent(event: Event) {
    try {
        // Only IllegalArgumentException is swallowed. Other exceptions from the machine still
        // propagate.
        machine.processEvent(event)
    } catch (e: IllegalArgumentException) {
        // can be ignored
    }
}
