/*
 * Builds a nested state tree around one parent state. Each add call attaches the given state to
 * that parent, then runs the optional init lambda on a new builder that wraps the child, so nested
 * init blocks add grandchildren recursively. An initial state is also set as the parent's initial
 * state. Transitions and queries go to the parent or its machine.
 */
package com.adyen.ipp.core.api.machine

import ru.nsk.kstatemachine.event.Event
import ru.nsk.kstatemachine.state.IState
import ru.nsk.kstatemachine.state.State
import ru.nsk.kstatemachine.state.activeStates
import ru.nsk.kstatemachine.transition.Transition

/**
 * [AdyenStateBuilder] implementation with [AdyenState] support
 *
 * @param parentState a reference to parent state
 */
internal class AdyenStateBuilderImpl(private val parentState: AdyenState) : AdyenStateBuilder {
    override suspend fun <State : AdyenState> addState(
        state: State,
        init: (suspend AdyenStateBuilder.() -> Unit)?
    ): State {
        parentState.addState(state)

        // init runs only after the child is attached, so anything it adds hangs under a state
        // already in the tree.
        init?.let {
            AdyenStateBuilderImpl(state).it()
        }

        return state
    }

    override suspend fun <State : AdyenInitialState> addInitialState(
        state: State,
        init: (suspend AdyenStateBuilder.() -> Unit)?
    ): State {
        parentState.addState(state)
        init?.let { AdyenStateBuilderImpl(state).it() }
        // This runs after the child is attached and after its own init has run.
        parentState.setInitialState(state)
        return state
    }

    override suspend fun <State : AdyenFinalState> addFinalState(
        state: State,
        init: (suspend AdyenStateBuilder.() -> Unit)?
    ): State {
        parentState.addState(state)
        // A final state is only attached; unlike addInitialState, nothing marks it on the parent.
        init?.let { AdyenStateBuilderImpl(state).it() }
        return state
    }

    override fun <E : Event> addTransition(transition: Transition<E>) = parentState.addTransition(transition)

    override fun asState(): IState = parentState

    /**
     * This asks the whole machine, not just parentState, for active states and keeps those of the
     * library's State type.
     */
    override fun getActiveStates(): Set<State> = parentState.machine.activeStates(true).filterIsInstance<State>().toSet()

    /**
     * Only transitions declared on parentState itself are returned.
     */
    override fun getTransitions(): Set<Transition<*>> = parentState.transitions
}
