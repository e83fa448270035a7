/*
 * Registers the payment SDK's result launcher with an ActivityResultCaller and passes both that
 * launcher and each later payment outcome to AdyenTapToPayModule.
 */
package com.alrivik.adyentaptopay

import android.util.Log

import androidx.activity.result.ActivityResultCaller

import com.adyen.ipp.api.InPersonPayments
import com.adyen.ipp.api.payment.PaymentCallback
import com.adyen.ipp.api.payment.PaymentResult

/**
 * Helper to register the Adyen payment launcher for an ActivityResultCaller
 */
object AdyenLifecycleHelper {
    private const val TAG = "AdyenLifecycleHelper"

    /**
     * Lets Java callers invoke this as a static method on AdyenLifecycleHelper.
     */
    @JvmStatic
    fun registerPaymentLauncher(activityResultCaller: ActivityResultCaller) {
        try {
            Log.d(TAG, "Registering Adyen payment launcher")
            // Register for payment results
            val paymentLauncher = InPersonPayments.registerForPaymentResult(
                activityResultCaller,
                object : PaymentCallback {
                    override fun onPaymentFinished(result: Any?) {
                        // The untyped result is forwarded to the module as Result<PaymentResult>.
                        AdyenTapToPayModule.handlePaymentResult(result as Result<PaymentResult>)
                    }
                }
            )
            AdyenTapToPayModule.setPaymentLauncher(paymentLauncher)
            Log.d(TAG, "Adyen payment launcher registered successfully")
        } catch (e: Exception) {
            // Errors are only logged; when registration throws, setPaymentLauncher is never
            // reached.
            Log.e(TAG, "Failed to register Adyen payment launcher", e)
        }
    }
}
