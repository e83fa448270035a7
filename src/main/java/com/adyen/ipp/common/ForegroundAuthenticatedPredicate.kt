/*
 * A suspend predicate over three state values that is true only if the app is in the foreground,
 * the network is not Disconnected and authentication has been Received.
 */
package com.adyen.ipp.common

import com.adyen.ipp.core.api.android.app.AppForegroundHandler.LifecycleState
import com.adyen.ipp.networking.api.ConnectivityStateHandler.ConnectionState
import com.adyen.ipp.networking.api.authentication.domain.AuthenticationState

class ForegroundAuthenticatedPredicate : suspend (LifecycleState, ConnectionState, AuthenticationState) -> Boolean {
    override suspend fun invoke(lifecycleState: LifecycleState, connectionState: ConnectionState, authenticationState: AuthenticationState): Boolean {
        // Example: Foreground, any connection state other than Disconnected, and Received gives
        // true. Any other lifecycle or authentication state gives false.
        return lifecycleState is LifecycleState.Foreground && connectionState !is ConnectionState.Disconnected && authenticationState is AuthenticationState.Received
    }
}
