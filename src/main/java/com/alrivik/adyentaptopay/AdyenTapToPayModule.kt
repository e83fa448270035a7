/*
 * Bridges Adyen's in-person Tap to Pay SDK to React Native JavaScript, turning each SDK call into
 * a promise and pushing initialization and payment outcomes as device events. Configuration values
 * are kept in module fields and copied into AdyenMerchantAuthenticationService. The expected order
 * is configure, then initializeSDK, which sets isInitialized, then the transaction methods; those
 * reject with NOT_INITIALIZED until it is set. A payment completes in two steps: performPayment
 * stores the JS promise in a shared companion field and starts the SDK's payment screen through a
 * launcher registered by MainActivity. The activity result then comes back through
 * handlePaymentResult, which settles that stored promise and emits the payment event.
 */
package com.alrivik.adyentaptopay

import android.content.Intent
import android.util.Log

import androidx.activity.result.ActivityResultLauncher

import com.adyen.ipp.api.InPersonPayments
import com.adyen.ipp.api.InPersonPaymentsTools
import com.adyen.ipp.api.diagnosis.DiagnosisRequest
import com.adyen.ipp.api.diagnosis.DiagnosisResult
import com.adyen.ipp.api.initialization.InitializationState
import com.adyen.ipp.api.payment.PaymentInterfaceType
import com.adyen.ipp.api.payment.PaymentResult
import com.adyen.ipp.api.payment.TransactionRequest
import com.adyen.ipp.api.payment.TransactionReversalRequest
import com.adyen.ipp.api.ui.MerchantUiParameters
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.alrivik.posRn.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

/**
 * Each method that talks to the SDK launches a coroutine on the module's main-thread scope and
 * settles its promise inside it. Failures are reported as rejections with a fixed code string per
 * operation, for example INIT_ERROR or WARMUP_ERROR.
 */
class AdyenTapToPayModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Companion state is static, so MainActivity's activity-result callback can reach the pending
     * promise and the module without holding a module reference.
     */
    companion object {
        private const val TAG = "AdyenTapToPayModule"
        private const val EVENT_INITIALIZATION_STATE = "AdyenTapToPayInitializationState"
        private const val EVENT_PAYMENT_RESULT = "AdyenTapToPayPaymentResult"


        @Volatile
        private var currentPaymentPromise: Promise? = null

        /**
         * Set in init, so it always points to the most recently constructed module;
         * handlePaymentResult emits its events through that instance.
         */
        @Volatile
        private var moduleInstance: AdyenTapToPayModule? = null

        /**
         * Stays null until MainActivity registers a launcher, and performPayment rejects with
         * LAUNCHER_NOT_REGISTERED while it is null.
         */
        @Volatile
        private var paymentLauncher: ActivityResultLauncher<Intent>? = null

        /**
         * Sets the activity result launcher for payment operations.
         * This must be called from MainActivity before any payments can be initiated.
         */
        @JvmStatic
        fun setPaymentLauncher(launcher: ActivityResultLauncher<Intent>) {
            paymentLauncher = launcher
            Log.d(TAG, "Payment launcher set from MainActivity")
        }

        /**
         * Handles the payment result from the activity result callback.
         * This should be called from MainActivity's activity result callback.
         */
        @JvmStatic
        fun handlePaymentResult(result: Result<PaymentResult>) {
            // The volatile fields are copied into locals once, so the null check and the later
            // uses see the same objects even if another thread reassigns the fields in between.
            val promise = currentPaymentPromise
            val module = moduleInstance
            // If either the promise or the module is missing, for example when a result arrives
            // after a start failure already cleared the promise, the result is only logged and
            // otherwise dropped.
            if (promise != null && module != null) {
                // Only a failed Result rejects. Any PaymentResult resolves the promise, including
                // one whose success flag is false, so JS must inspect "success" rather than rely
                // on rejection.
                result.fold(
                    onSuccess = { paymentResult ->
                        Log.d(TAG, "Payment completed")
                        Log.d(TAG, "Success: ${paymentResult.success}")
                        Log.d(TAG, "Response: ${paymentResult.data}")

                        val response = Arguments.createMap().apply {
                            // The resolved map and the emitted event carry the same two keys, and
                            // the event is emitted before the promise settles. The raw transaction
                            // response string is passed through unparsed.
                            putBoolean("success", paymentResult.success)
                            putString("transactionResponse", paymentResult.data)
                        }

                        // Send event for payment result
                        module.sendEvent(
                            EVENT_PAYMENT_RESULT,
                            mapOf(
                                "success" to paymentResult.success,
                                "transactionResponse" to paymentResult.data
                            )
                        )

                        promise.resolve(response)
                        currentPaymentPromise = null
                    },
                    onFailure = { error ->
                        Log.e(TAG, "Payment failed", error)

                        // Send event for payment error
                        module.sendEvent(
                            EVENT_PAYMENT_RESULT,
                            mapOf(
                                "success" to false,
                                "error" to (error.message ?: "Unknown error")
                            )
                        )

                        promise.reject("PAYMENT_ERROR", error.message, error)
                        currentPaymentPromise = null
                    }
                )
            } else {
                Log.w(TAG, "Payment result received but no promise or module instance available")
            }
        }
    }

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others, such as the
     * long-running state observer. Dispatchers.Main runs every launched block on the UI thread.
     * The scope lives until onCatalystInstanceDestroy cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Gate for getInstallationId, warmUp, clearSession and the three transaction methods. It is
     * written by initializeSDK and by the state observer. isSDKReady and getInitializationState
     * ignore it and read the SDK state directly instead.
     */
    private var isInitialized = false

    /**
     * An empty string means not configured. getConfiguration derives isConfigured from backendUrl
     * and merchantAccount being non-empty.
     */
    private var backendUrl: String = ""
    private var merchantAccount: String = ""
    private var storeId: String? = null
    private var isSandbox: Boolean = false

    /**
     * Registers this instance for the companion's static callback path as soon as React Native
     * constructs the module.
     */
    init {
        moduleInstance = this
    }

    /**
     * The name JavaScript uses to look up this native module is the same string as the log tag.
     */
    override fun getName(): String = TAG

    @ReactMethod
    fun configure(config: ReadableMap, promise: Promise) {
        try {
            // A missing or null string becomes "", and storeId becomes null when its key is
            // absent. These fields are assigned before validation, so after a CONFIG_ERROR
            // rejection getConfiguration reports the new values while the service keeps its
            // previous ones.
            backendUrl = config.getString("backendUrl") ?: ""
            merchantAccount = config.getString("merchantAccount") ?: ""
            storeId = if (config.hasKey("storeId")) config.getString("storeId") else null
            isSandbox = config.getBoolean("isSandbox")

            // Example: backendUrl set but merchantAccount "" rejects with CONFIG_ERROR, and
            // nothing is copied into the service.
            if (backendUrl.isEmpty() || merchantAccount.isEmpty()) {
                promise.reject(
                    "CONFIG_ERROR",
                    "Missing required configuration parameters: backendUrl, merchantAccount are required"
                )
                return
            }

            // Set backend URL in merchant authentication service
            AdyenMerchantAuthenticationService.backendUrl = backendUrl

            // Set merchant account (static value)
            AdyenMerchantAuthenticationService.merchantAccount = merchantAccount

            // Pass authentication details to authentication service
            AdyenMerchantAuthenticationService.storeId = storeId
            AdyenMerchantAuthenticationService.isSandbox = isSandbox

            Log.d(TAG, "\u2705 Module configured successfully")
            Log.d(TAG, "   Backend URL: $backendUrl")
            Log.d(TAG, "   Merchant Account: $merchantAccount")
            Log.d(TAG, "   Store ID: ${storeId ?: "not set"}")
            Log.d(TAG, "   Is sandbox: $isSandbox")

            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "Configuration error", e)
            promise.reject("CONFIG_ERROR", e.message)
        }
    }

    @ReactMethod
    fun getConfiguration(promise: Promise) {
        try {
            // storeId may be null, in which case the key is written with a null value.
            // isConfigured applies the same non-empty rule that configure validates.
            val config = Arguments.createMap().apply {
                putString("backendUrl", backendUrl)
                putString("merchantAccount", merchantAccount)
                putString("storeId", storeId)
                putBoolean(
                    "isConfigured",
                    backendUrl.isNotEmpty() && merchantAccount.isNotEmpty()
                )
            }
            promise.resolve(config)
        } catch (e: Exception) {
            Log.e(TAG, "Error getting configuration", e)
            promise.reject("GET_CONFIG_ERROR", e.message)
        }
    }

    @ReactMethod
    fun setBackendUrl(url: String, promise: Promise) {
        try {
            // Unlike configure there is no emptiness check, so an empty url is accepted. It then
            // makes isConfigured false in getConfiguration.
            backendUrl = url
            AdyenMerchantAuthenticationService.backendUrl = url
            Log.d(TAG, "Backend URL updated: $url")
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "Error setting backend URL", e)
            promise.reject("SET_URL_ERROR", e.message)
        }
    }

    @ReactMethod
    fun setMerchantAccount(account: String, promise: Promise) {
        try {
            // Updates the module field and the service together, keeping getConfiguration
            // consistent with what the service uses.
            merchantAccount = account
            AdyenMerchantAuthenticationService.merchantAccount = account
            Log.d(TAG, "Merchant account updated: $account")
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "Error setting merchant account", e)
            promise.reject("SET_MERCHANT_ERROR", e.message)
        }
    }

    @ReactMethod
    fun setStoreId(id: String?, promise: Promise) {
        try {
            // A null id clears the store ID in both the module field and the service.
            storeId = id
            AdyenMerchantAuthenticationService.storeId = id
            Log.d(TAG, "Store ID updated: ${id ?: "null"}")
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "Error setting store ID", e)
            promise.reject("SET_STORE_ERROR", e.message)
        }
    }

    @ReactMethod
    fun initializeSDK(promise: Promise) {
        // The observer is started before the manual initialization so that state changes during it
        // are also emitted. Both the observer and the when below send events, so JS can receive
        // the same state event more than once. Each call starts another collector that lives until
        // the scope is cancelled.
        scope.launch {
            try {
                Log.d(TAG, "Starting manual SDK initialization...")

                // Observe initialization state changes
                observeInitializationState()

                // Use manual initialization
                val initResult = InPersonPaymentsTools.initializeManually(
                    reactContext
                )

                // Only SuccessfulInitialization resolves. A failed or still-awaiting state rejects
                // with INIT_ERROR after emitting a matching "failed" or "awaiting" event.
                when (initResult) {
                    is InitializationState.SuccessfulInitialization -> {
                        isInitialized = true
                        Log.d(TAG, "SDK initialized successfully")

                        sendEvent(
                            EVENT_INITIALIZATION_STATE,
                            mapOf(
                                "state" to "initialized",
                                "success" to true
                            )
                        )

                        promise.resolve(true)
                    }

                    is InitializationState.FailedInitialization -> {
                        isInitialized = false
                        // The failure reasons are embedded through their toString form, both in
                        // the rejection message and in the event's "error" field.
                        val errorMessage = "Initialization failed: ${initResult.failureReasons}"
                        Log.e(TAG, errorMessage)

                        sendEvent(
                            EVENT_INITIALIZATION_STATE,
                            mapOf(
                                "state" to "failed",
                                "success" to false,
                                "error" to initResult.failureReasons.toString()
                            )
                        )

                        promise.reject("INIT_ERROR", errorMessage)
                    }

                    is InitializationState.AwaitingInitialization -> {
                        isInitialized = false
                        Log.w(TAG, "SDK awaiting initialization")

                        sendEvent(
                            EVENT_INITIALIZATION_STATE,
                            mapOf(
                                "state" to "awaiting",
                                "success" to false
                            )
                        )

                        promise.reject("INIT_ERROR", "SDK awaiting initialization")
                    }
                }
            } catch (e: Exception) {
                // Exceptions thrown during initialization also reset the gate and emit a "failed"
                // event. A null exception message is sent as an explicit null value.
                isInitialized = false
                Log.e(TAG, "SDK initialization error", e)

                sendEvent(
                    EVENT_INITIALIZATION_STATE,
                    mapOf(
                        "state" to "failed",
                        "success" to false,
                        "error" to e.message
                    )
                )

                promise.reject("INIT_ERROR", e.message)
            }
        }
    }

    /**
     * Keeps isInitialized and JS in step with every later SDK state change. collectLatest runs one
     * handler per emitted state, and the same three-way mapping is used as in initializeSDK.
     */
    private fun observeInitializationState() {
        scope.launch {
            InPersonPayments.initialized().collectLatest { state ->
                Log.d(TAG, "Initialization state changed: $state")

                when (state) {
                    is InitializationState.SuccessfulInitialization -> {
                        isInitialized = true
                        sendEvent(
                            EVENT_INITIALIZATION_STATE,
                            mapOf(
                                "state" to "initialized",
                                "success" to true
                            )
                        )
                    }

                    is InitializationState.FailedInitialization -> {
                        isInitialized = false
                        sendEvent(
                            EVENT_INITIALIZATION_STATE,
                            mapOf(
                                "state" to "failed",
                                "success" to false,
                                "error" to state.failureReasons.toString()
                            )
                        )
                    }

                    is InitializationState.AwaitingInitialization -> {
                        isInitialized = false
                        sendEvent(
                            EVENT_INITIALIZATION_STATE,
                            mapOf(
                                "state" to "awaiting",
                                "success" to false
                            )
                        )
                    }
                }
            }
        }
    }

    @ReactMethod
    fun getInitializationState(promise: Promise) {
        scope.launch {
            try {
                // Reads the current state once, without waiting for changes. The map carries the
                // state string, a success flag and isInitialized; the failure reasons are added
                // only in the failed case.
                val currentState = InPersonPayments.initialized().value

                val stateMap = Arguments.createMap()
                when (currentState) {
                    is InitializationState.SuccessfulInitialization -> {
                        stateMap.putString("state", "initialized")
                        stateMap.putBoolean("success", true)
                        stateMap.putBoolean("isInitialized", true)
                    }

                    is InitializationState.FailedInitialization -> {
                        stateMap.putString("state", "failed")
                        stateMap.putBoolean("success", false)
                        stateMap.putBoolean("isInitialized", false)
                        stateMap.putString("error", currentState.failureReasons.toString())
                    }

                    is InitializationState.AwaitingInitialization -> {
                        stateMap.putString("state", "awaiting")
                        stateMap.putBoolean("success", false)
                        stateMap.putBoolean("isInitialized", false)
                    }
                }

                promise.resolve(stateMap)
            } catch (e: Exception) {
                Log.e(TAG, "Error checking initialization state", e)
                promise.reject("GET_STATE_ERROR", e.message)
            }
        }
    }

    @ReactMethod
    fun isSDKReady(promise: Promise) {
        try {
            // This check is synchronous, and any exception resolves false instead of rejecting, so
            // callers always get a boolean.
            val ready = InPersonPayments.initialized().value is InitializationState.SuccessfulInitialization
            promise.resolve(ready)
        } catch (e: Exception) {
            Log.e(TAG, "Error checking SDK ready state", e)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun getInstallationId(promise: Promise) {
        scope.launch {
            try {
                // The same guard opens every SDK operation below. It returns from the coroutine
                // before any SDK call is made.
                if (!isInitialized) {
                    promise.reject(
                        "NOT_INITIALIZED",
                        "SDK is not initialized. Call initializeSDK first."
                    )
                    return@launch
                }

                // The SDK returns a Result; its success value is passed to JS unchanged, and its
                // failure becomes GET_ID_ERROR.
                val installationId = InPersonPayments.getInstallationId()

                installationId.fold(
                    onSuccess = { id ->
                        Log.d(TAG, "Installation ID: $id")
                        promise.resolve(id)
                    },
                    onFailure = { error ->
                        Log.e(TAG, "Error getting installation ID", error)
                        promise.reject("GET_ID_ERROR", error.message)
                    }
                )
            } catch (e: Exception) {
                Log.e(TAG, "Error getting installation ID", e)
                promise.reject("GET_ID_ERROR", e.message)
            }
        }
    }

    @ReactMethod
    fun warmUp(promise: Promise) {
        scope.launch {
            try {
                if (!isInitialized) {
                    promise.reject(
                        "NOT_INITIALIZED",
                        "SDK is not initialized. Call initializeSDK first."
                    )
                    return@launch
                }

                // Only completion is reported: the success value is ignored and the promise
                // resolves true.
                val result = InPersonPayments.warmUp()

                result.fold(
                    onSuccess = {
                        Log.d(TAG, "Warm-up completed successfully")
                        promise.resolve(true)
                    },
                    onFailure = { error ->
                        Log.e(TAG, "Warm-up error", error)
                        promise.reject("WARMUP_ERROR", error.message)
                    }
                )
            } catch (e: Exception) {
                Log.e(TAG, "Warm-up error", e)
                promise.reject("WARMUP_ERROR", e.message)
            }
        }
    }

    @ReactMethod
    fun clearSession(promise: Promise) {
        scope.launch {
            try {
                if (!isInitialized) {
                    promise.reject(
                        "NOT_INITIALIZED",
                        "SDK is not initialized. Call initializeSDK first."
                    )
                    return@launch
                }

                // As with warmUp, success resolves true, and an SDK failure maps to a rejection
                // with CLEAR_SESSION_ERROR.
                val result = InPersonPayments.clearSession()

                result.fold(
                    onSuccess = {
                        Log.d(TAG, "Session cleared successfully")
                        promise.resolve(true)
                    },
                    onFailure = { error ->
                        Log.e(TAG, "Clear session error", error)
                        promise.reject("CLEAR_SESSION_ERROR", error.message)
                    }
                )
            } catch (e: Exception) {
                Log.e(TAG, "Clear session error", e)
                promise.reject("CLEAR_SESSION_ERROR", e.message)
            }
        }
    }

    @ReactMethod
    fun performPayment(nexoRequest: String, uiConfig: ReadableMap?, promise: Promise) {
        scope.launch {
            try {
                if (!isInitialized) {
                    promise.reject(
                        "NOT_INITIALIZED",
                        "SDK is not initialized. Call initializeSDK first."
                    )
                    return@launch
                }

                // Check if payment launcher is registered via setter from MainActivity
                val launcher = paymentLauncher ?: run {
                    promise.reject(
                        "LAUNCHER_NOT_REGISTERED",
                        "Payment launcher not registered. This should be set automatically in MainActivity.onCreate()"
                    )
                    return@launch
                }

                // Store promise for callback when payment completes
                currentPaymentPromise = promise

                Log.d(TAG, "Starting payment transaction")
                Log.d(TAG, "NEXO Request: $nexoRequest")

                // Create TransactionRequest from NEXO string
                val request = TransactionRequest.create(nexoRequest).fold(
                    onSuccess = { it },
                    onFailure = {
                        currentPaymentPromise = null
                        promise.reject(
                            "INVALID_REQUEST",
                            "Failed to create transaction request: ${it.message}"
                        )
                        return@launch
                    }
                )

                // Get payment interface (Tap to Pay)
                val paymentInterfaceType = PaymentInterfaceType.createTapToPayType()

                // Requests the Tap to Pay interface from the SDK; a failure rejects with
                // PAYMENT_INTERFACE_ERROR after clearing the stored promise.
                val paymentInterface = InPersonPayments.getPaymentInterface(paymentInterfaceType)
                    .fold(
                        onSuccess = { it },
                        onFailure = {
                            currentPaymentPromise = null
                            promise.reject(
                                "PAYMENT_INTERFACE_ERROR",
                                "Failed to get payment interface: ${it.message}"
                            )
                            return@launch
                        }
                    )

                // Get current activity
                val activity = reactContext.currentActivity ?: run {
                    currentPaymentPromise = null
                    promise.reject("NO_ACTIVITY", "No current activity available")
                    return@launch
                }

                // Perform transaction
                val performResult = withContext(Dispatchers.Main) {
                    // Create UI parameters with merchant logo
                    val merchantUiParameters = MerchantUiParameters.create(
                        R.drawable.merchant_logo
                    )
                    InPersonPayments.performTransaction(
                        activity,
                        launcher,
                        paymentInterface,
                        request,
                        merchantUiParameters
                    )
                }
                // A successful Result here means only that the transaction UI was launched. The
                // stored promise stays pending until handlePaymentResult receives the outcome.
                performResult.fold(
                    onSuccess = {
                        // Transaction started successfully
                        // The actual result will come via the activity result callback
                        // which will call AdyenTapToPayModule.handlePaymentResult()
                    },
                    onFailure = { error ->
                        currentPaymentPromise = null
                        Log.e(TAG, "Transaction start failed", error)
                        promise.reject("TRANSACTION_START_ERROR", error.message, error)
                    }
                )
            } catch (e: Exception) {
                // Unexpected exceptions are rejected here with PAYMENT_ERROR and the original
                // exception attached.
                Log.e(TAG, "Payment error", e)
                promise.reject("PAYMENT_ERROR", e.message, e)
            }
        }
    }

    @ReactMethod
    fun performReversal(nexoRequest: String, promise: Promise) {
        scope.launch {
            try {
                if (!isInitialized) {
                    promise.reject(
                        "NOT_INITIALIZED",
                        "SDK is not initialized. Call initializeSDK first."
                    )
                    return@launch
                }

                Log.d(TAG, "Starting reversal transaction")
                Log.d(TAG, "NEXO Request: $nexoRequest")

                // Create TransactionReversalRequest from nexoRequest string
                val reversalRequest = TransactionReversalRequest.createReversal(nexoRequest).fold(
                    onSuccess = { it },
                    onFailure = {
                        promise.reject(
                            "INVALID_REQUEST",
                            "Failed to create reversal request: ${it.message}"
                        )
                        return@launch
                    }
                )

                // As with payments, a PaymentResult with success false still resolves; only a
                // failed Result becomes REVERSAL_ERROR.
                val reversalResult = InPersonPayments.performReversal(reversalRequest)

                reversalResult.fold(
                    onSuccess = { paymentResult: PaymentResult ->
                        Log.d(TAG, "Reversal completed")
                        Log.d(TAG, "Success: ${paymentResult.success}")
                        Log.d(TAG, "Response: ${paymentResult.data}")

                        val response = Arguments.createMap().apply {
                            putBoolean("success", paymentResult.success)
                            putString("transactionResponse", paymentResult.data)
                        }
                        promise.resolve(response)
                    },
                    onFailure = { error: Throwable ->
                        Log.e(TAG, "Reversal failed", error)
                        promise.reject("REVERSAL_ERROR", error.message, error)
                    }
                )
            } catch (e: Exception) {
                Log.e(TAG, "Reversal error", e)
                promise.reject("REVERSAL_ERROR", e.message, e)
            }
        }
    }

    @ReactMethod
    fun performDiagnosis(nexoRequest: String, promise: Promise) {
        scope.launch {
            try {
                if (!isInitialized) {
                    promise.reject(
                        "NOT_INITIALIZED",
                        "SDK is not initialized. Call initializeSDK first."
                    )
                    return@launch
                }

                Log.d(TAG, "Starting diagnosis")
                Log.d(TAG, "NEXO Request: $nexoRequest")

                // Create DiagnosisRequest from NEXO string
                val diagnosisRequest = DiagnosisRequest.create(nexoRequest).fold(
                    onSuccess = { it },
                    onFailure = {
                        promise.reject(
                            "INVALID_REQUEST",
                            "Failed to create diagnosis request: ${it.message}"
                        )
                        return@launch
                    }
                )

                val diagnosisResult = InPersonPayments.performDiagnosis(diagnosisRequest)

                diagnosisResult.fold(
                    onSuccess = { result: DiagnosisResult ->
                        Log.d(TAG, "Diagnosis completed")
                        Log.d(TAG, "Response: ${result.data}")

                        val response = Arguments.createMap().apply {
                            putString("diagnosisResponse", result.data)
                        }
                        promise.resolve(response)
                    },
                    onFailure = { error: Throwable ->
                        Log.e(TAG, "Diagnosis failed", error)
                        promise.reject("DIAGNOSIS_ERROR", error.message, error)
                    }
                )
            } catch (e: Exception) {
                Log.e(TAG, "Diagnosis error", e)
                promise.reject("DIAGNOSIS_ERROR", e.message, e)
            }
        }
    }

    /**
     * Converts a Kotlin map into a WritableMap key by key and emits it through
     * RCTDeviceEventEmitter to JS listeners subscribed under eventName. Example: mapOf("success"
     * to true, "count" to 2L) emits only success, because Long matches none of the handled types.
     */
    internal fun sendEvent(eventName: String, params: Map<String, Any?>) {
        val writableMap: WritableMap = Arguments.createMap()
        // Values of other types are skipped
        params.forEach { (key, value) ->
            when (value) {
                is String -> writableMap.putString(key, value)
                is Boolean -> writableMap.putBoolean(key, value)
                is Int -> writableMap.putInt(key, value)
                is Double -> writableMap.putDouble(key, value)
                // A null value is kept as an explicit null key rather than dropped;
                // initializeSDK's catch relies on this for a missing exception message.
                null -> writableMap.putNull(key)
            }
        }

        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, writableMap)
    }

    /**
     * Exposes the event name strings to JS, so listeners can subscribe with exactly the names that
     * sendEvent emits.
     */
    override fun getConstants(): Map<String, Any> {
        return mapOf(
            "EVENT_INITIALIZATION_STATE" to EVENT_INITIALIZATION_STATE,
            "EVENT_PAYMENT_RESULT" to EVENT_PAYMENT_RESULT
        )
    }

    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        // Cancelling the scope stops the state observers and any coroutine still running a module
        // call.
        scope.cancel()
    }
}
