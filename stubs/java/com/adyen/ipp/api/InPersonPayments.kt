// Stand-in for the Adyen Tap to Pay SDK (private, runs on the phone's NFC; not served): the SDK's
// entry points. Initialization finds the app's MerchantAuthenticationService in the manifest and
// trades a setup token for a session through its AuthenticationProvider; a payment goes out through
// the launcher registered with registerForPaymentResult and its nexo response comes back to the
// registered PaymentCallback. The payment screen and the card tap are the device's part: the
// launcher's contract answers at once with the response computed from the request (see Nexo).
package com.adyen.ipp.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import com.adyen.ipp.api.authentication.AuthenticationProvider
import com.adyen.ipp.api.authentication.MerchantAuthenticationService
import com.adyen.ipp.api.diagnosis.DiagnosisRequest
import com.adyen.ipp.api.diagnosis.DiagnosisResult
import com.adyen.ipp.api.initialization.InitializationState
import com.adyen.ipp.api.payment.PaymentCallback
import com.adyen.ipp.api.payment.PaymentInterface
import com.adyen.ipp.api.payment.PaymentInterfaceType
import com.adyen.ipp.api.payment.PaymentResult
import com.adyen.ipp.api.payment.TransactionRequest
import com.adyen.ipp.api.payment.TransactionReversalRequest
import com.adyen.ipp.api.ui.MerchantUiParameters
import java.util.Base64
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

object InPersonPayments {
    private const val ACTION_PAYMENT = "com.adyen.ipp.action.PAYMENT"
    private const val EXTRA_REQUEST = "nexoRequest"
    private const val EXTRA_RESPONSE = "nexoResponse"
    private const val EXTRA_INTERFACE = "paymentInterface"
    private const val EXTRA_MERCHANT_LOGO = "merchantLogo"

    internal val state = MutableStateFlow<InitializationState>(InitializationState.AwaitingInitialization)
    @Volatile internal var context: Context? = null
    @Volatile internal var provider: AuthenticationProvider? = null
    /** The session data that the merchant backend answered, dropped by clearSession. */
    @Volatile internal var session: JSONObject? = null

    fun initialized(): StateFlow<InitializationState> = state.asStateFlow()

    fun getInstallationId(): Result<String> = ready().map { installationId(it) }

    /** Sets up a session ahead of the first transaction. */
    suspend fun warmUp(): Result<Unit> = session().map { }

    /** Drops the session; the next transaction authenticates again. */
    fun clearSession(): Result<Unit> = ready().map { session = null }

    fun getPaymentInterface(type: PaymentInterfaceType): Result<PaymentInterface> =
        ready().map { PaymentInterface(type) }

    suspend fun performTransaction(
        activity: Activity,
        launcher: ActivityResultLauncher<Intent>,
        paymentInterface: PaymentInterface,
        request: TransactionRequest,
        merchantUiParameters: MerchantUiParameters
    ): Result<Unit> = session().mapCatching {
        // The payment screen shows the merchant's logo.
        checkNotNull(activity.getDrawable(merchantUiParameters.merchantLogo))
        launcher.launch(
            Intent(ACTION_PAYMENT)
                .putExtra(EXTRA_REQUEST, request.payload)
                .putExtra(EXTRA_INTERFACE, paymentInterface.type.name)
                .putExtra(EXTRA_MERCHANT_LOGO, merchantUiParameters.merchantLogo)
        )
    }

    suspend fun performReversal(request: TransactionReversalRequest): Result<PaymentResult> = session().map {
        val response = Nexo.reversal(request.nexo)
        PaymentResult(Nexo.succeeded(response, "ReversalResponse"), response.toString())
    }

    suspend fun performDiagnosis(request: DiagnosisRequest): Result<DiagnosisResult> = ready().map {
        DiagnosisResult(Nexo.diagnosis(request.nexo, session != null).toString())
    }

    fun registerForPaymentResult(caller: ActivityResultCaller, callback: PaymentCallback): ActivityResultLauncher<Intent> =
        caller.registerForActivityResult(PaymentContract) { result -> callback.onPaymentFinished(result) }

    private object PaymentContract : ActivityResultContract<Intent, Result<PaymentResult>>() {
        override fun createIntent(context: Context, input: Intent): Intent = input

        override fun parseResult(resultCode: Int, intent: Intent?): Result<PaymentResult> {
            val data = intent?.getStringExtra(EXTRA_RESPONSE)
            if (resultCode != Activity.RESULT_OK || data == null) {
                return Result.failure(IllegalStateException("Payment cancelled"))
            }
            return Result.success(PaymentResult(Nexo.succeeded(JSONObject(data), "PaymentResponse"), data))
        }

        // The device's part: the card is tapped at once and the terminal answers the request.
        override fun getSynchronousResult(context: Context, input: Intent): SynchronousResult<Result<PaymentResult>> {
            val request = Nexo.request(input.getStringExtra(EXTRA_REQUEST).orEmpty(), "PaymentRequest").getOrThrow()
            val data = Intent().putExtra(EXTRA_RESPONSE, Nexo.payment(request).toString())
            return SynchronousResult(parseResult(Activity.RESULT_OK, data))
        }
    }

    private fun ready(): Result<Context> {
        val context = context
        return if (context != null && state.value == InitializationState.SuccessfulInitialization) {
            Result.success(context)
        } else {
            Result.failure(IllegalStateException("InPersonPayments is not initialized"))
        }
    }

    private suspend fun session(): Result<JSONObject> =
        ready().mapCatching { session ?: authenticate(it).getOrThrow() }

    /** Asks the merchant's AuthenticationProvider for a session that answers a new setup token. */
    internal suspend fun authenticate(context: Context): Result<JSONObject> {
        val provider = provider ?: return Result.failure(IllegalStateException("No authentication provider"))
        val setupToken = "${installationId(context)}.${UUID.randomUUID()}"
        val response = try {
            provider.authenticate(setupToken)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
        return response.mapCatching {
            val data = JSONObject(String(Base64.getDecoder().decode(it.sdkData)))
            check(data.optString("setupToken") == setupToken) { "The session data does not answer the setup token" }
            data
        }.onSuccess { session = it }
    }

    private fun installationId(context: Context): String {
        val prefs = context.getSharedPreferences("adyen-ipp", Context.MODE_PRIVATE)
        return prefs.getString("installationId", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("installationId", it).apply() }
    }
}

object InPersonPaymentsTools {
    /** Authenticates through the app's MerchantAuthenticationService and publishes the outcome. */
    suspend fun initializeManually(context: Context): InitializationState {
        val app = context.applicationContext
        InPersonPayments.state.value = InitializationState.AwaitingInitialization
        InPersonPayments.context = app
        InPersonPayments.session = null
        val session = runCatching { merchantService(app).getAuthenticationProvider() }
            .onSuccess { InPersonPayments.provider = it }
            .fold({ InPersonPayments.authenticate(app) }, { Result.failure(it) })
        val state = session.fold(
            { InitializationState.SuccessfulInitialization },
            { InitializationState.FailedInitialization(listOf(it.message ?: it.toString())) }
        )
        InPersonPayments.state.value = state
        return state
    }

    /** The service that the app declares in its manifest, as the SDK expects. */
    private fun merchantService(context: Context): MerchantAuthenticationService {
        val services = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_SERVICES).services.orEmpty()
        val type = services.firstNotNullOfOrNull { info ->
            runCatching { Class.forName(info.name) }.getOrNull()
                ?.takeIf { MerchantAuthenticationService::class.java.isAssignableFrom(it) }
        } ?: throw IllegalStateException("No MerchantAuthenticationService declared in the manifest")
        return type.getDeclaredConstructor().newInstance() as MerchantAuthenticationService
    }
}
