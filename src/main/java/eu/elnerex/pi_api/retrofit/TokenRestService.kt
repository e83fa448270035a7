/*
 * Declares one Retrofit POST to terminal/token, which sends a TokenRequest as the body and reads
 * the reply as a TokenResponse.
 */
package eu.elnerex.pi_api.retrofit

import eu.elnerex.pi_api.domain.TokenRequest
import eu.elnerex.pi_api.domain.TokenResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Token Rest Service
 *
 */
interface TokenRestService {
    @POST("terminal/token")
    fun token(@Body tokenRequest: TokenRequest): Call<TokenResponse>
}
