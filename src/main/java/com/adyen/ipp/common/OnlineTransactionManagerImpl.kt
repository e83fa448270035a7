/*
 * Handles transaction start, callbacks and completion for online transactions, and every operation
 * is an external function. The constructor hands its eight dependencies to a native builder. A
 * second native call then writes the builder's array into the lateinit fields, including
 * transactionDetailsProvider, which no parameter supplies. Each public suspend method reports
 * success or failure as a Result of Unit or Throwable instead of throwing.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.adyen.ipp.common

import com.adyen.ipp.api.internal.configuration.ConfigurationHandler
import com.adyen.ipp.api.internal.payment.CheckoutPosRepository
import com.adyen.ipp.api.internal.payment.OnlineTransactionManager
import com.adyen.ipp.api.internal.payment.PaymentInterfaceConfigValuesProvider
import com.adyen.ipp.api.internal.payment.model.PaymentInterface
import com.adyen.ipp.api.internal.payment.model.TransactionCallback
import com.adyen.ipp.api.internal.payment.sync.storage.TransactionStorageHandler
import com.adyen.ipp.core.logging.api.Logger
import com.adyen.ipp.networking.api.repository.TraceParentPspReferenceRepositoryHelper
import com.github.michaelbull.result.Result
import ipp_pc.Loader
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlinx.coroutines.CoroutineScope

internal class OnlineTransactionManagerImpl(
    traceParentHelper: TraceParentPspReferenceRepositoryHelper,
    checkoutRepository: CheckoutPosRepository,
    onlineTransactionStore: OnlineTransactionStore,
    configurationHandler: ConfigurationHandler,
    logger: Logger,
    configValuesProvider: PaymentInterfaceConfigValuesProvider,
    paymentState: PaymentStateHolder,
    scope: CoroutineScope
) : OnlineTransactionManager {
    /**
     * These fields are set by the native writer in init, not by Kotlin assignments. Reading one
     * before it has been written throws UninitializedPropertyAccessException.
     */
    lateinit var traceParentHelper: TraceParentPspReferenceRepositoryHelper
    lateinit var checkoutRepository: CheckoutPosRepository
    lateinit var onlineTransactionStore: OnlineTransactionStore
    lateinit var configurationHandler: ConfigurationHandler
    lateinit var logger: Logger
    lateinit var configValuesProvider: PaymentInterfaceConfigValuesProvider
    lateinit var paymentState: PaymentStateHolder
    lateinit var scope: CoroutineScope
    /**
     * No constructor parameter matches this field, so its value can come only from the native
     * writer.
     */
    lateinit var transactionDetailsProvider: TransactionDetailsProvider

    init {
        // The fields are filled in natively from the values prepared by the native builder.
        val values = `$ipp_pc$B4dab0d08`(
            traceParentHelper,
            checkoutRepository,
            onlineTransactionStore,
            configurationHandler,
            logger,
            configValuesProvider,
            paymentState,
            scope,
        )
        // This call must follow the builder call because it consumes the array the builder
        // returned. Until it returns, every lateinit field is unset.
        `$ipp_pc$E4dab0d08`(this, values)
    }

    /**
     * Takes the ContinuationImpl explicitly, as a compiled suspend function does, together with a
     * TransactionRequest and its storage reference.
     */
    external fun a(
        request: TransactionRequest,
        reference: TransactionStorageHandler.TransactionReference,
        continuation: ContinuationImpl
    ): Any?

    external override suspend fun transactionCallback(callbackType: TransactionCallback): Result<Unit, Throwable>

    external override suspend fun transactionComplete(): Result<Unit, Throwable>

    external override suspend fun transactionStart(transactionId: String, transactionProvider: PaymentInterface): Result<Unit, Throwable>

    companion object {
        init {
            // Runs at class initialisation, so it happens before the external calls in init.
            Loader.l(164151513)
        }

        // Turns the eight constructor arguments into the Array<Any?> that the writer below
        // consumes.
        @JvmStatic
        private external fun `$ipp_pc$B4dab0d08`(
            traceParentHelper: TraceParentPspReferenceRepositoryHelper,
            checkoutRepository: CheckoutPosRepository,
            onlineTransactionStore: OnlineTransactionStore,
            configurationHandler: ConfigurationHandler,
            logger: Logger,
            configValuesProvider: PaymentInterfaceConfigValuesProvider,
            paymentState: PaymentStateHolder,
            scope: CoroutineScope
        ): Array<Any?>

        @JvmStatic
        private external fun `$ipp_pc$E4dab0d08`(target: Any?, values: Any?)

        // Static form that takes the manager and a String reference, again with an explicit
        // continuation.
        @JvmStatic
        external fun a(manager: OnlineTransactionManagerImpl, reference: String, continuation: ContinuationImpl): Any?
    }
}
