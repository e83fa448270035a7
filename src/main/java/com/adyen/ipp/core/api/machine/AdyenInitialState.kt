package com.adyen.ipp.core.api.machine

/**
 * [AdyenState] used as an initial state
 */
internal interface AdyenInitialState : AdyenState
