/*
 * Maps the terminal's CardServiceResponse XML onto the PaymentResultConvertible view that the
 * payment and card-read flows turn into results. The terminal's id and STAN come from the nested
 * Terminal element. The amount and all authorisation fields come from Tender and its
 * Authorisation. Every accessor into a nested element returns null when that element is missing,
 * so a refusal without a Tender still reads without exceptions.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.api.response.result.privateData.DefaultPrivateData;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.PaymentCard;
import eu.elnerex.mapi.core.payment.PaymentResultConvertible;

import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.ElementList;
import hidden.org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

/**
 * The terminal's answer to a CardServiceRequest: the overall result, the terminal, and in a Tender
 * the amount and its authorisation; receipts, QR code and private data where the terminal sends
 * them.
 */
@Root(name = "CardServiceResponse")
public class CardServiceResponse extends Response implements PaymentResultConvertible {

    /**
     * The request id the terminal echoes, so a response can be matched to the request that caused
     * it.
     */
    @Attribute(name = "RequestID", required = false)
    private String requestId;
    @Attribute(name = "WorkstationID", required = false)
    private String workstationId;
    @Attribute(name = "ErrorCode", required = false)
    private String errorCode;
    @Attribute(name = "ErrorText", required = false)
    private String errorText;
    @Element(name = "Terminal", required = false)
    private Terminal terminal;
    @Element(name = "Tender", required = false)
    private Tender tender;
    /**
     * Each TextLine element becomes one string. The list stays null when the terminal sends no
     * receipt of this kind.
     */
    @ElementList(name = "CustomerReceipt", entry = "TextLine", required = false)
    private List<String> customerReceipt;
    @ElementList(name = "MerchantReceipt", entry = "TextLine", required = false)
    private List<String> merchantReceipt;
    @Element(name = "QRCode", required = false)
    private String qrCode;
    @Element(name = "DigitalReceiptURLExpirationDate", required = false)
    private String digitalReceiptUrlExpirationDate;
    /**
     * Inline: the PrivateData elements sit directly in the response, with no wrapping list
     * element. It starts as an empty list, so privateDataResponse() is not null before any
     * PrivateData is read.
     */
    @ElementList(type = DefaultPrivateData.class, inline = true, entry = "PrivateData", required = false)
    private List<DefaultPrivateData> privateData = new ArrayList<>();

    @Override
    public String requestId() {
        return requestId;
    }

    @Override
    public String workstationId() {
        return workstationId;
    }

    @Override
    public String errorCode() {
        return errorCode;
    }

    @Override
    public String errorText() {
        return errorText;
    }

    @Override
    public String terminalId() {
        // Null when the response has no Terminal element.
        return terminal == null ? null : terminal.terminalID();
    }

    @Override
    public String paymentSTAN() {
        return terminal == null ? null : terminal.stan();
    }

    private Authorisation authorisation() {
        // Reads the nested class's private field directly. Every authorisation accessor below is
        // null-safe through this one method.
        return tender == null ? null : tender.authorisation;
    }

    @Override
    public Money amount() {
        TotalAmount total = tender == null ? null : tender.totalAmount;
        // An amount needs all three parts. A Tender with a value but no currency gives no Money,
        // rather than a guessed currency.
        if (total == null || total.amount() == null || total.currency() == null) {
            return null;
        }
        // Currency.getInstance throws IllegalArgumentException for a code it does not know, for
        // example a misspelled one.
        return new Money(total.amount(), Currency.getInstance(total.currency()));
    }

    @Override
    public String approvalCode() {
        return authorisation() == null ? null : authorisation().approvalCode();
    }

    @Override
    public String acquirerId() {
        return authorisation() == null ? null : authorisation().acquirerId();
    }

    @Override
    public String receiptNumber() {
        return authorisation() == null ? null : authorisation().receiptNumber();
    }

    @Override
    public String merchantId() {
        return authorisation() == null ? null : authorisation().merchantId();
    }

    @Override
    public String cardHolderAuthentication() {
        return authorisation() == null ? null : authorisation().cardHolderAuthentication();
    }

    @Override
    public String authorisationType() {
        return authorisation() == null ? null : authorisation().authorisationType();
    }

    @Override
    public String actionCode() {
        return authorisation() == null ? null : authorisation().actionCode();
    }

    @Override
    public String returnCode() {
        return authorisation() == null ? null : authorisation().returnCode();
    }

    @Override
    public String trxReferenceNumber() {
        return authorisation() == null ? null : authorisation().trxReferenceNumber();
    }

    @Override
    public String timestamp() {
        return authorisation() == null ? null : authorisation().timestamp();
    }

    @Override
    public PaymentCard card() {
        Authorisation a = authorisation();
        // A card needs at least its circuit. The PAN and expiry date may still be null in the
        // built PaymentCard.
        if (a == null || a.cardCircuit() == null) {
            return null;
        }
        return PaymentCard.builder().cardCircuit(a.cardCircuit()).pan(a.cardPan()).expiryDate(a.expiryDate()).build();
    }

    @Override
    public List<DefaultPrivateData> privateDataResponse() {
        // The same list object is returned, not a copy.
        return privateData;
    }

    public List<String> customerReceipt() {
        return customerReceipt;
    }

    public List<String> merchantReceipt() {
        return merchantReceipt;
    }

    public String qrCode() {
        return qrCode;
    }

    public String digitalReceiptUrlExpirationDate() {
        return digitalReceiptUrlExpirationDate;
    }

    /** What was paid: the amount and its authorisation. */
    public static class Tender {
        @Element(name = "TotalAmount", required = false)
        private TotalAmount totalAmount;
        @Element(name = "Authorisation", required = false)
        private Authorisation authorisation;
    }
}
