/*
 * Closed set of POS failure kinds, so `when` over it needs no else branch.
 */
package com.adyen.ipp.api.internal.payment.model

sealed interface CheckoutPosError {
    /**
     * Only this case allows a null message.
     */
    data class NetworkError(val message: String?) : CheckoutPosError
    data class HttpError(val code: Int, val message: String) : CheckoutPosError
    data class AuthenticationError(val message: String) : CheckoutPosError
    data class GeneralError(val message: String) : CheckoutPosError
}
