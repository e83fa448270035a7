/*
 * Holds the attributes of the Authorisation element inside a CardServiceResponse's Tender. Each
 * attribute is optional and stays null when absent, so any getter may return null. Lombok gives
 * fluent getters named like the fields (approvalCode(), not getApprovalCode()), a builder, and the
 * no-argument constructor the XML library fills when reading.
 */
package eu.elnerex.mapi.opi.de.payment;

import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Root;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The authorisation details of an answered card payment.
 */
@Root(name = "Authorisation")
@Getter
@Accessors(fluent = true)
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class Authorisation {

    @Attribute(name = "AcquirerID", required = false)
    private String acquirerId;
    @Attribute(name = "ApprovalCode", required = false)
    private String approvalCode;
    /**
     * CardServiceResponse.card() builds a PaymentCard from this, the PAN and the expiry date. When
     * this is absent it returns null, even if a PAN was sent.
     */
    @Attribute(name = "CardCircuit", required = false)
    private String cardCircuit;
    @Attribute(name = "CardPAN", required = false)
    private String cardPan;
    @Attribute(name = "ExpiryDate", required = false)
    private String expiryDate;
    @Attribute(name = "ReceiptNumber", required = false)
    private String receiptNumber;
    @Attribute(name = "TimeStamp", required = false)
    private String timestamp;
    /**
     * The capital H matters: the getter is cardHolderAuthentication(), which CardServiceResponse
     * calls by that name.
     */
    @Attribute(name = "CardholderAuthentication", required = false)
    private String cardHolderAuthentication;
    @Attribute(name = "AuthorisationType", required = false)
    private String authorisationType;
    @Attribute(name = "ActionCode", required = false)
    private String actionCode;
    @Attribute(name = "ReturnCode", required = false)
    private String returnCode;
    @Attribute(name = "MerchantID", required = false)
    private String merchantId;
    @Attribute(name = "TrxReferenceNumber", required = false)
    private String trxReferenceNumber;
}
