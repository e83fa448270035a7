package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.Result;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

/**
 * The result of a payment.
 */
@Getter
@Accessors(fluent = true)
@SuperBuilder
@ToString(callSuper = true)
public class PaymentResult extends Result {

    private String token;
    private String approvalCode;
    private String paymentSTAN;
    private Money amount;
    private String acquirerId;
    private PaymentCard card;
    private String receiptNumber;
    private String merchantId;
    private String cardHolderAuthentication;
    private String authorisationType;
    private String actionCode;
    private String returnCode;
    private String answerCode;
    private String workstationId;
    private String trxReferenceNumber;
}
