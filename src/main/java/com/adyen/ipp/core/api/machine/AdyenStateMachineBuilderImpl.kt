/*
 * Adapts a kstatemachine BuildingStateMachine to the AdyenStateMachineBuilder interface. Each add
 * method registers the given state with the wrapped machine, then runs the optional init block on
 * an AdyenStateBuilderImpl wrapping that same state, and returns the state unchanged so callers
 * can keep a typed reference. The query methods read active states and transitions back from the
 * wrapped machine.
 */
package com.adyen.ipp.core.api.machine

import com.adyen.ipp.core.LoggerAdapter
import ru.nsk.kstatemachine.event.Event
import ru.nsk.kstatemachine.state.IState
import ru.nsk.kstatemachine.state.State
import ru.nsk.kstatemachine.state.activeStates
import ru.nsk.kstatemachine.statemachine.BuildingStateMachine
import ru.nsk.kstatemachine.transition.Transition

public class AdyenStateMachineBuilderImpl(
    @JvmField val buildingStateMachine: BuildingStateMachine
) : AdyenStateMachineBuilder {

    override suspend fun <State : AdyenFinalState> addFinalState(state: State, init: (suspend AdyenStateBuilder.() -> Unit)?): State =
        state
            .also { buildingStateMachine.addState(it) }
            .also { init?.invoke(AdyenStateBuilderImpl(it)) }

    /**
     * Unlike the other add methods, this one also marks the state as initial, and only after it
     * has been added and its init block has run.
     */
    override suspend fun <State : AdyenInitialState> addInitialState(state: State, init: (suspend AdyenStateBuilder.() -> Unit)?): State =
        state
            .also { buildingStateMachine.addState(it) }
            .also { init?.invoke(AdyenStateBuilderImpl(it)) }
            .also { buildingStateMachine.setInitialState(it) }

    override suspend fun <State : AdyenState> addState(state: State, init: (suspend AdyenStateBuilder.() -> Unit)?): State =
        state
            .also { buildingStateMachine.addState(it) }
            .also { init?.invoke(AdyenStateBuilderImpl(it)) }

    /**
     * Returns whatever transition the wrapped machine hands back from addTransition.
     */
    override fun <E : Event> addTransition(transition: Transition<E>): Transition<E> =
        buildingStateMachine.addTransition(transition)

    override fun asState(): IState = buildingStateMachine

    // Active states of the whole machine, the machine itself included
    override fun getActiveStates(): Set<State> = buildingStateMachine.machine
        .activeStates(true)
        .filterIsInstance<State>()
        .toSet()

    override fun getTransitions(): Set<Transition<*>> =
        buildingStateMachine.transitions

    override fun onLog(logger: (String) -> Unit) {
        // Each call replaces the machine's logger, so only the most recent callback receives log
        // lines.
        buildingStateMachine.logger = LoggerAdapter(logger)
    }
}
