/*
 * Sends the payment SDK's setup token to a backend endpoint and turns the reply into an
 * AuthenticationResponse. authenticate builds a JSON body from the constructor's merchant account,
 * sandbox flag and optional store. It posts the body with OkHttp's asynchronous enqueue and
 * suspends until a callback resumes it with a Result. Network errors, non-success replies,
 * unparsable JSON and a missing sdkData field all end in a failed Result rather than a thrown
 * exception.
 */
package com.alrivik.adyentaptopay

import android.util.Log

import com.adyen.ipp.api.authentication.AuthenticationProvider
import com.adyen.ipp.api.authentication.AuthenticationResponse

import java.io.IOException

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * Implements AuthenticationProvider to bridge between Android Tap to Pay SDK
 * and your backend service for session establishment
 */
class AdyenAuthenticationProvider(
    private val backendUrl: String,
    private val merchantAccount: String,
    private val storeId: String?,
    private val isSandbox: Boolean
) : AuthenticationProvider {

    companion object {
        private const val TAG = "AdyenAuthProvider"
    }
    /**
     * One client per provider instance, shared by every authenticate call made on it.
     */
    private val httpClient = OkHttpClient()

    override suspend fun authenticate(setupToken: String): Result<AuthenticationResponse> {
        Log.d(TAG, "Authenticating with setup token")

        // Call your backend service to authenticate and get session data
        val requestJson = JSONObject().apply {
            put("merchantAccount", merchantAccount)
            put("setupToken", setupToken)
            put("isSandbox", isSandbox)
            // The "store" key is written only when storeId is non-null; otherwise the backend
            // receives no store field.
            storeId?.let { put("store", it) }
        }

        val mediaType = "application/json".toMediaType()
        val requestBody = requestJson.toString().toRequestBody(mediaType)

        val request = Request.Builder()
            .url("$backendUrl/api/adyen/tap-to-pay-auth")
            .post(requestBody)
            .build()

        // Bridges OkHttp's callback API to this suspend function: each branch below calls resume
        // once, and that Result becomes the return value.
        return suspendCancellableCoroutine { continuation ->
            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "Network error during authentication", e)
                    // I/O failures, such as an unreachable host, become a failed Result instead of
                    // propagating.
                    continuation.resume(Result.failure(e))
                }

                override fun onResponse(call: Call, response: Response) {
                    Log.d(TAG, "Received response from backend")
                    Log.d(TAG, "Response code: ${response.code}")
                    Log.d(TAG, "Response successful: ${response.isSuccessful}")

                    // Only a success code with a body takes the parse path; every other reply goes
                    // to the error branch.
                    if (response.isSuccessful && response.body != null) {
                        try {
                            // string() consumes the body, so it is read once into bodyString and
                            // that copy is reused for logging.
                            val bodyString = response.body!!.string()
                            Log.d(TAG, "Response body length: ${bodyString.length}")

                            val responseData = JSONObject(bodyString)
                            // optString does not throw when sdkData is absent, so a missing field
                            // reaches the isNotEmpty check below instead of the catch.
                            val sdkData = responseData.optString("sdkData")
                            Log.d(TAG, "SDK data present: ${sdkData.isNotEmpty()}")
                            Log.d(TAG, "SDK data length: ${sdkData.length}")

                            if (sdkData.isNotEmpty()) {
                                Log.d(TAG, "Session established successfully")
                                continuation.resume(
                                    Result.success(
                                        AuthenticationResponse.create(sdkData)
                                    )
                                )
                            } else {
                                Log.e(TAG, "SDK data is empty in response")
                                Log.e(TAG, "Full response JSON: $bodyString")
                                continuation.resume(Result.failure(Exception("SDK data is empty")))
                            }
                        } catch (e: Exception) {
                            // Reached when the body is not valid JSON or cannot be read.
                            Log.e(TAG, "Error parsing response", e)
                            Log.e(TAG, "Exception type: ${e.javaClass.simpleName}")
                            Log.e(TAG, "Exception message: ${e.message}")
                            continuation.resume(Result.failure(e))
                        }
                    } else {
                        // A failed reply may carry no body, in which case the fixed message is
                        // used.
                        val errorBody = response.body?.string() ?: "Unknown error"
                        Log.e(TAG, "Session request failed")
                        Log.e(TAG, "Response code: ${response.code}")
                        Log.e(TAG, "Error body: $errorBody")
                        continuation.resume(
                            Result.failure(
                                Exception("Authentication failed: ${response.code} - $errorBody")
                            )
                        )
                    }
                }
            })
        }
    }
}
