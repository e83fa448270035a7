/*
 * Declares Retrofit calls for terminal payments, with paths relative to the base URL of the
 * Retrofit instance. Each method returns an unexecuted Call, so nothing is sent until the caller
 * executes or enqueues it.
 */
package eu.elnerex.pi_api.retrofit

import com.google.gson.JsonObject

import eu.elnerex.pi_api.domain.DeliveryBoxCallback
import eu.elnerex.pi_api.domain.DisplayMessage
import eu.elnerex.pi_api.domain.PaymentRequest
import eu.elnerex.pi_api.domain.PaymentResponse
import eu.elnerex.pi_api.domain.TerminalRequest
import eu.elnerex.pi_api.domain.TerminalResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Payment Rest Service
 *
 */
interface PaymentRestService {
    /**
     * The reply stays a raw Gson JsonObject, so callers read its fields themselves.
     */
    @POST("terminal/payment")
    fun payment(@Body paymentRequest: PaymentRequest): Call<JsonObject>

    @GET("terminal/lastDisplayMessage")
    fun displayMessage(): Call<DisplayMessage>

    @POST("terminal/payment/deliveryBox")
    fun deliveryBox(@Body deliveryBoxCallback: DeliveryBoxCallback): Call<PaymentResponse>

    @POST("terminal/payment/cancel")
    fun abort(@Body terminalRequest: TerminalRequest): Call<TerminalResponse>
}
