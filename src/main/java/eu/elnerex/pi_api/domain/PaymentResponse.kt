/*
 * Holds the outcome of a payment as private, nullable values that start as null; the shown code
 * neither sets nor exposes them, and only toString reads them.
 */
package eu.elnerex.pi_api.domain

import eu.elnerex.mapi.core.payment.PaymentReceipt

class PaymentResponse {

  private var status: String? = null
  private var eReceiptUrl: String? = null
  private var customerReceipt: PaymentReceipt? = null
  private var merchantReceipt: PaymentReceipt? = null
  private var journalReceipt: PaymentReceipt? = null
  private var eJournal: String? = null
  private var stan: String? = null
  private var amount: String? = null
  private var currency: String? = null
  private var cardBrand: String? = null
  private var userAction: String? = null
  private var requestId: String? = null
  private  var timestamp: String? = null

  override fun toString(): String {
    // Prints some values under labels other than their field names (status as resultState, stan as
    // paymentSTAN, amount as paymentAmount, cardBrand as card) and leaves out userAction; null
    // values appear as null.
    return "PaymentResponse{" +
        "resultState=" + status +
        ", eReceiptUrl='" + eReceiptUrl + '\'' +
        ", customerReceipt='" + customerReceipt + '\'' +
        ", merchantReceipt='" + merchantReceipt + '\'' +
        ", journalReceipt='" + journalReceipt + '\'' +
        ", eJournal='" + eJournal + '\'' +
        ", paymentSTAN='" + stan + '\'' +
        ", paymentAmount='" + amount + '\'' +
        ", currency='" + currency + '\'' +
        ", timestamp='" + timestamp + '\'' +
        ", requestId='" + requestId + '\'' +
        ", card='" + cardBrand + '\'' +
        '}'
  }
}
