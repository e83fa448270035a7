package com.adyen.ipp.core.api.machine

import ru.nsk.kstatemachine.state.FinalState

/**
 * [AdyenState] + [FinalState] combination
 */
internal interface AdyenFinalState : AdyenState, FinalState
