package com.adyen.ipp.core.api.machine

import ru.nsk.kstatemachine.state.State

/**
 * A custom [State]
 */
internal interface AdyenState : State
