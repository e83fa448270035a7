// Stand-in for the Adyen Tap to Pay SDK (private, runs on the phone's NFC; not served): the
// merchant authentication hooks. The app declares its MerchantAuthenticationService in the
// manifest; the SDK asks it for an AuthenticationProvider, which trades the SDK's setup token for
// session data at the merchant's backend.
package com.adyen.ipp.api.authentication

import android.app.Service
import android.content.Intent
import android.os.IBinder

interface AuthenticationProvider {
    suspend fun authenticate(setupToken: String): Result<AuthenticationResponse>
}

class AuthenticationResponse private constructor(val sdkData: String) {
    companion object {
        fun create(sdkData: String): AuthenticationResponse = AuthenticationResponse(sdkData)
    }
}

abstract class MerchantAuthenticationService : Service() {
    abstract fun getAuthenticationProvider(): AuthenticationProvider

    override fun onBind(intent: Intent?): IBinder? = null
}
