/*
 * Holds the result of a terminal operation, which the abort call of PaymentRestService returns.
 * Every field is private, nullable and starts as null, and none has a setter or getter. Values can
 * therefore only come in through a converter that writes private fields reflectively. The class is
 * read only through toString, which is meant for logging.
 */
package eu.elnerex.pi_api.domain

import eu.elnerex.mapi.core.api.response.TransactionOverviewStatus
import eu.elnerex.mapi.core.api.response.result.ReconciliationCardCircuitTotal
import eu.elnerex.mapi.core.api.response.result.TerminalAction
import eu.elnerex.mapi.core.api.response.result.TerminalState
import eu.elnerex.mapi.core.payment.PaymentReceipt

class TerminalResponse {
    /**
     * Printed by toString under the label resultState, not status.
     */
    private var status: String? = null
    private var customerReceipt: PaymentReceipt? = null
    private var merchantReceipt: PaymentReceipt? = null
    private var journalReceipt: PaymentReceipt? = null
    private var eJournal: String? = null
    private var terminalId: String? = null
    private var brands: List<String>? = null
    private var requestTypes: List<String>? = null
    private var reconciliation: List<ReconciliationCardCircuitTotal>? = null
    private var dateOfShift: String? = null
    private var shiftNumber: Int? = null
    private var transactionOverviewStatus: TransactionOverviewStatus? = null
    private var clerkID: String? = null
    private var firstTransactionDate: String? = null
    private var lastTransactionDate: String? = null
    private var terminalTransactions: List<TerminalTransaction>? = null
    private var terminalState: TerminalState? = null
    private var terminalAction: TerminalAction? = null
    private var cardUID: String? = null

    /**
     * Concatenation turns a null field into the text null, so a freshly created response prints
     * resultState=null followed by every other field as 'null' in single quotes.
     */
    override fun toString(): String {
        return "TerminalResponse{" +
                "resultState=" + status +
                ", customerReceipt='" + customerReceipt + '\'' +
                ", merchantReceipt='" + merchantReceipt + '\'' +
                ", journalReceipt='" + journalReceipt + '\'' +
                ", eJournal='" + eJournal + '\'' +
                ", terminalId='" + terminalId + '\'' +
                ", brands='" + brands + '\'' +
                ", requestTypes='" + requestTypes + '\'' +
                ", reconciliation='" + reconciliation + '\'' +
                ", dateOfShift='" + dateOfShift + '\'' +
                ", shiftNumber='" + shiftNumber + '\'' +
                ", transactionOverviewStatus='" + transactionOverviewStatus + '\'' +
                ", clerkID='" + clerkID + '\'' +
                ", firstTransactionDate='" + firstTransactionDate + '\'' +
                ", lastTransactionDate='" + lastTransactionDate + '\'' +
                ", terminalTransactions='" + terminalTransactions + '\'' +
                ", terminalState='" + terminalState + '\'' +
                ", terminalAction='" + terminalAction + '\'' +
                ", cardUID='" + cardUID + '\'' +
                '}'
    }
}
