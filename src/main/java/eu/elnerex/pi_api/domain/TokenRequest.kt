/*
 * Builds the body of a token request. A Builder collects the token type, amount, currency and a
 * Terminal. Then build() copies that terminal's connection and session settings into the
 * TokenRequest itself, which is a Terminal subclass.
 */
package eu.elnerex.pi_api.domain

import java.math.BigDecimal

/**
 * With a null terminal, the safe calls pass null for all seven inherited Terminal arguments.
 */
class TokenRequest private constructor(
    val tokenType: TokenType?,
    val amount: BigDecimal?,
    val currency: String?,
    terminal: Terminal?
) : Terminal(
    terminal?.ipAddress, terminal?.socketMode,
    terminal?.terminalOperatingEnvironment, terminal?.terminalAccessProtocol,
    terminal?.languageCode, terminal?.shiftNumber, terminal?.workstationId
) {

    data class Builder(
        var tokenType: TokenType? = null,
        var amount: BigDecimal? = null,
        var currency: String? = null,
        var terminal: Terminal? = null,
    ) {
        fun tokenType(tokenType: TokenType) = apply { this.tokenType = tokenType }
        fun amount(amount: BigDecimal) = apply { this.amount = amount }
        fun currency(currency: String) = apply { this.currency = currency }
        fun terminal(terminal: Terminal) = apply { this.terminal = terminal }
        /**
         * No value is checked, so calling build() on an empty Builder gives a request whose values
         * are all null.
         */
        fun build() =
            TokenRequest(
                tokenType,
                amount,
                currency,
                terminal,
            )
    }
}
