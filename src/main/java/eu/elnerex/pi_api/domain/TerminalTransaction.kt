package eu.elnerex.pi_api.domain

import java.math.BigDecimal

/**
 * The totals of one card scheme in a transaction overview.
 */
class TerminalTransaction(
    val cardCircuit: String?,
    val numberOfPayments: Int?,
    val acquirer: String?,
    val amount: BigDecimal?
)
