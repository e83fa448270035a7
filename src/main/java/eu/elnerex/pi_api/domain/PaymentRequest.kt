/*
 * Describes a payment to request together with the terminal it goes through. Instances come only
 * from Builder: callers chain setters, each of which stores one value and returns the same
 * builder, then call build, which hands all stored values to the private constructor. The
 * constructor also passes the given terminal's connection and session values up to the Terminal
 * superclass, so a request can be used wherever a Terminal is expected. With no terminal set, all
 * those inherited values are null.
 */
package eu.elnerex.pi_api.domain

import eu.elnerex.mapi.core.payment.Payment
import java.math.BigDecimal

/**
 * Parameters of a payment to request. The terminal settings are taken over from [terminal].
 */
class PaymentRequest private constructor(
  val amount: BigDecimal?,
  val minimumCaptureAmount: BigDecimal?,
  val currency: String?,
  val paymentType: Payment.Type?,
  val terminalEnvironment: String?,
  val requestId: String?,
  val terminal: Terminal?,

  val eReceipt: EReceipt?,

  val supportMifareCards: Boolean?,

  val referenceNumber: Int?,

  val tokenType: TokenType?,

  val authReference: String?,

  val authReferenceVersion: String?,

  val captureCancellationReasonCode: String?
) : Terminal(
  terminal?.ipAddress, terminal?.socketMode,
  terminal?.terminalOperatingEnvironment, terminal?.terminalAccessProtocol, terminal?.languageCode,
  terminal?.shiftNumber, terminal?.workstationId
) {



  /**
   * Each value is nullable and defaults to null, so any value never set reaches the request as
   * null. As a data class, the builder also gets equals, hashCode and copy over these fields.
   */
  data class Builder(
      var amount: BigDecimal? = null,
      var minimumCaptureAmount: BigDecimal? = null,
      var currency: String? = null,
      var paymentType: Payment.Type? = null,
      var terminalEnvironment: String? = null,
      var requestId: String? = null,
      var terminal: Terminal? = null,
      var eReceipt: EReceipt? = null,
      var supportMifareCards: Boolean? = null,
      var referenceNumber: Int? = null,
      var tokenType: TokenType? = null,
      var authReference: String? = null,
      var authReferenceVersion: String? = null,
      var captureCancellationReasonCode: String? = null,
  ) {

    /**
     * Each setter accepts only a non-null value and, through apply, returns this same builder so
     * calls can be chained; a later call for the same field overwrites the earlier value.
     */
    fun amount(amount: BigDecimal) = apply { this.amount = amount }
    fun minimumCaptureAmount(minimumCaptureAmount: BigDecimal) = apply {
      this.minimumCaptureAmount = minimumCaptureAmount
    }
    fun currency(currency: String) = apply { this.currency = currency }
    fun paymentType(paymentType: Payment.Type) = apply { this.paymentType = paymentType }
    fun terminalEnvironment(terminalEnvironment: String) = apply { this.terminalEnvironment = terminalEnvironment }
    fun requestId(requestId: String) = apply { this.requestId = requestId }
    fun terminal(terminal: Terminal) = apply { this.terminal = terminal }
    fun eReceipt(eReceipt: EReceipt) = apply { this.eReceipt = eReceipt }
    fun supportMifareCards(supportMifareCards: Boolean) = apply { this.supportMifareCards = supportMifareCards }
    fun referenceNumber(referenceNumber: Int) = apply { this.referenceNumber = referenceNumber }
    fun tokenType(tokenType: TokenType) = apply { this.tokenType = tokenType }
    fun authReference(authReference: String) = apply { this.authReference = authReference }
    fun authReferenceVersion(authReferenceVersion: String) = apply { this.authReferenceVersion = authReferenceVersion }
    fun captureCancellationReasonCode(captureCancellationReasonCode: String) = apply {
      this.captureCancellationReasonCode = captureCancellationReasonCode
    }

    /**
     * Arguments go by position, so their order must match the constructor's parameter list
     * whenever either changes; one builder can build several requests, each with its values at
     * that moment.
     */
    fun build() = PaymentRequest(
      amount, minimumCaptureAmount, currency, paymentType, terminalEnvironment,
      requestId, terminal, eReceipt, supportMifareCards, referenceNumber,
      tokenType, authReference, authReferenceVersion, captureCancellationReasonCode
    )
  }


}
