/*
 * Gives the SDK's merchant authentication service an AdyenAuthenticationProvider built from values
 * held in the companion object.
 */
package com.alrivik.adyentaptopay

import com.adyen.ipp.api.authentication.AuthenticationProvider
import com.adyen.ipp.api.authentication.MerchantAuthenticationService

class AdyenMerchantAuthenticationService : MerchantAuthenticationService() {

    /**
     * These fields must be set before the SDK requests a provider, because each call reads their
     * current values.
     */
    public companion object {
        private const val TAG = "AdyenMerchantAuthService"
        public var isSandbox: Boolean = false
        public var storeId : String? = null
        public var backendUrl : String = ""
        public var merchantAccount =  ""

    }
    override fun getAuthenticationProvider(): AuthenticationProvider {
        return AdyenAuthenticationProvider(backendUrl, merchantAccount, storeId, isSandbox)
    }
}
