/*
 * Builds the OPI CardServiceRequest messages the POS sends. Every factory method goes through
 * of(), which sets the request type, workstation, a fresh request id, the tunnel flag and a
 * POSData with the terminal's language. payment() then adds what the Payment carries: its own
 * request id, amount, POS timestamp, merchant reference, original transaction and card circuit.
 * The other factories add nothing beyond of().
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.request.CardReadRequest;
import eu.elnerex.mapi.core.payment.CardCircuit;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.SocketMode;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.Id;

import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.Root;

/**
 * An OPI CardServiceRequest: a card payment, refund or reversal, an abort of the running one, a
 * repeat of the last message, the last ticket again, or a card read.
 */
@Root(name = "CardServiceRequest")
public class CardServiceRequest extends Request {

    /**
     * Optional: left out of the XML when null.
     */
    @Attribute(name = "CardCircuit", required = false)
    protected CardCircuit cardCircuit;

    /** For a reversal: the transaction it reverses. */
    @Element(name = "OriginalTransaction", required = false)
    protected OriginalTransaction originalTransaction;

    public String requestId() {
        return requestId;
    }

    public CardCircuit cardCircuit() {
        return cardCircuit;
    }

    private static CardServiceRequest of(RequestType type, String workstationId, SocketMode socketMode, ExternalTerminal terminal) {
        CardServiceRequest request = new CardServiceRequest();
        request.requestType = type;
        request.workstationId = workstationId;
        // A fresh id for every request. payment() replaces it when the Payment brings its own.
        request.requestId = Id.generate();
        // The terminal sends its device requests back on this request's socket only when told so.
        request.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
        // POSData is always present, so payment() can set fields on it without a null check. The
        // language is set only when the terminal has one.
        POSData posData = new POSData();
        if (terminal != null && terminal.languageCode() != null) {
            posData.setLanguageCode(terminal.languageCode().value());
        }
        request.posData = posData;
        return request;
    }

    /** The request type a payment of this type is sent as. */
    static RequestType requestType(Payment.Type type) {
        // A missing type is sent as a plain card payment, the same as any type not listed below.
        // For example, VOID gives PAYMENT_REVERSAL, and EXTENDED_PREAUTHORIZATION gives
        // CARD_PRE_AUTHORISATION.
        if (type == null) {
            return RequestType.CARD_PAYMENT;
        }
        switch (type) {
            case REFUND:
                return RequestType.PAYMENT_REFUND;
            case VOID:
                return RequestType.PAYMENT_REVERSAL;
            case PREAUTHORIZATION:
            case EXTENDED_PREAUTHORIZATION:
                return RequestType.CARD_PRE_AUTHORISATION;
            case FINANCIAL_ADVICE:
            case EXTENDED_FINANCIAL_ADVICE:
                return RequestType.CARD_FINANCIAL_ADVICE;
            default:
                return RequestType.CARD_PAYMENT;
        }
    }

    public static CardServiceRequest payment(Payment payment, CardCircuit cardCircuit, String workstationId,
                                             SocketMode socketMode, ExternalTerminal terminal) {
        CardServiceRequest request = of(requestType(payment.type()), workstationId, socketMode, terminal);
        // Reusing the payment's own id lets a later message refer to the same request; without it
        // the generated id from of() stays.
        if (payment.requestId() != null) {
            request.requestId = payment.requestId();
        }
        if (payment.amount() != null) {
            // An amount is expected to carry its currency: its ISO code is read without a null
            // check. With no amount, totalAmount stays unset.
            request.totalAmount = TotalAmount.builder()
                    .amount(payment.amount().value())
                    .currency(payment.amount().currency().getCurrencyCode())
                    .build();
        }
        if (payment.posTimestamp() != null) {
            request.posData.setTimestamp(payment.posTimestamp());
        }
        if (payment.merchantReference() != null) {
            request.posData.setMerchantReference(payment.merchantReference());
        }
        if (payment.transactionId() != null) {
            // Set whenever the Payment carries a transaction id, whatever its type. The approval
            // code goes with it and may be null.
            request.originalTransaction = new OriginalTransaction(payment.transactionId(), payment.approvalCode());
        }
        // A circuit passed in wins over the one stored on the Payment. Both may be null, and then
        // the attribute is left out.
        request.cardCircuit = cardCircuit != null ? cardCircuit : payment.cardCircuit();
        return request;
    }

    public static CardServiceRequest abort(String workstationId, SocketMode socketMode, ExternalTerminal terminal) {
        return of(RequestType.ABORT_REQUEST, workstationId, socketMode, terminal);
    }

    public static CardServiceRequest repeatLastMessage(String workstationId, SocketMode socketMode, ExternalTerminal terminal) {
        return of(RequestType.REPEAT_LAST_MESSAGE, workstationId, socketMode, terminal);
    }

    public static CardServiceRequest retrieveLastTicket(String workstationId, SocketMode socketMode, ExternalTerminal terminal) {
        return of(RequestType.TICKET_REPRINT, workstationId, socketMode, terminal);
    }

    /**
     * Only the request type differs from the other short factories; the CardReadRequest adds no
     * field here.
     */
    public static CardServiceRequest cardRead(CardReadRequest cardReadRequest, String workstationId, SocketMode socketMode, ExternalTerminal terminal) {
        return of(RequestType.CARD_READ, workstationId, socketMode, terminal);
    }

    /** The transaction a reversal reverses. */
    public static class OriginalTransaction {
        @Attribute(name = "TransactionID", required = false)
        private String transactionId;
        @Attribute(name = "ApprovalCode", required = false)
        private String approvalCode;

        /**
         * Public and empty so the XML library can create the object when reading.
         */
        public OriginalTransaction() {
        }

        OriginalTransaction(String transactionId, String approvalCode) {
            this.transactionId = transactionId;
            this.approvalCode = approvalCode;
        }
    }
}
