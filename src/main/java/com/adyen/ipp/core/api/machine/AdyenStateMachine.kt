package com.adyen.ipp.core.api.machine

import com.adyen.ipp.core.api.coroutine.CoroutineDispatcherProvider
import ru.nsk.kstatemachine.statemachine.CreationArguments
import ru.nsk.kstatemachine.statemachine.buildCreationArguments

/**
 * Creates an FSM in a declarative style.
 *
 * @param name internal name for an FSM
 * @param start whether to start the FSM
 * @param startingArguments starting arguments for FSM start
 * @param init declarative DSL for an FSM, built with [AdyenStateMachineBuilder]
 * @return the created state machine
 */
public inline fun <Event : AdyenEvent, reified State : AdyenState> createAdyenStateMachine(
    coroutineDispatcherProvider: CoroutineDispatcherProvider,
    initialState: State,
    name: String? = null,
    start: Boolean = false,
    startingArguments: CreationArguments = buildCreationArguments {},
    noinline init: suspend AdyenStateMachineBuilder.() -> Unit
): AdyenStateMachine<Event, State> {

    // State::class is only available because State is reified, which forces this function to be
    // inline. Init stays noinline so it can be passed on as a value. The machine is left unstarted
    // unless start is true.
    return DefaultAdyenStateMachine(
        initialState = initialState,
        stateClazz = State::class,
        name = name,
        start = start,
        startingArguments = startingArguments,
        coroutineDispatcherProvider = coroutineDispatcherProvider,
        init = init
    )
}
