/*
 * A serializable host status: a reachability flag plus an acquirer ID.
 */
package com.adyen.ipp.api.internal.payment.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HostStatus(
    @SerialName("IsReachableFlag")
    val isReachableFlag: Boolean,
    @SerialName("AcquirerID")
    val acquirerID: String,
)
