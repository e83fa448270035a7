package com.adyen.ipp.api.internal.payment.model

import com.adyen.ipp.api.internal.payment.data.api.model.transaction.command.ApiCommandModel
import com.adyen.ipp.api.internal.payment.data.api.model.transaction.nexo.NexoApiResultModel
import com.adyen.ipp.api.internal.payment.data.api.model.transaction.response.TransactionModel

/**
 * Result of PaymentAPI transaction
 */
data class TransactionResult(
    val commands: List<ApiCommandModel>,
    val result: NexoApiResultModel? = null,
    val state: String = "",
    val transaction: TransactionModel? = null,
)
