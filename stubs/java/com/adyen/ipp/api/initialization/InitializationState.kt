// Stand-in for the Adyen Tap to Pay SDK (private, runs on the phone's NFC; not served): the SDK's
// initialization state, as InPersonPayments.initialized() publishes it.
package com.adyen.ipp.api.initialization

sealed class InitializationState {
    object AwaitingInitialization : InitializationState() {
        override fun toString() = "AwaitingInitialization"
    }

    object SuccessfulInitialization : InitializationState() {
        override fun toString() = "SuccessfulInitialization"
    }

    data class FailedInitialization(val failureReasons: List<String>) : InitializationState()
}
