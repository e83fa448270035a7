/*
 * Adds payment fields to Result. from fills them from an answer's payment getters and lets copyTo
 * set the shared Result fields. The two previousPayment factories reuse from and then change only
 * the state.
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.Result;
import eu.elnerex.mapi.core.requests.ResultState;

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

    /** The payment result an answer of the terminal carries. */
    public static PaymentResult from(PaymentResultConvertible answer) {
        // The payment fields go into the builder first; copyTo then sets the state and the shared
        // fields on the built object, so the state equals answer.overallResult().
        return answer.copyTo(PaymentResult.builder()
                .token(answer.token())
                .approvalCode(answer.approvalCode())
                .paymentSTAN(answer.paymentSTAN())
                .amount(answer.amount())
                .acquirerId(answer.acquirerId())
                .card(answer.card())
                .receiptNumber(answer.receiptNumber())
                .merchantId(answer.merchantId())
                .cardHolderAuthentication(answer.cardHolderAuthentication())
                .authorisationType(answer.authorisationType())
                .actionCode(answer.actionCode())
                .returnCode(answer.returnCode())
                .answerCode(answer.answerCode())
                .workstationId(answer.workstationId())
                .trxReferenceNumber(answer.trxReferenceNumber())
                .build());
    }

    /** The earlier payment that a repeated last message reports, as succeeded. */
    public static PaymentResult previousPaymentSuccess(PaymentResultConvertible answer) {
        // The cast narrows what state(...) returns back to PaymentResult. The state is forced to
        // SUCCESS, so even an ABORTED answer yields SUCCESS.
        return (PaymentResult) from(answer).state(ResultState.SUCCESS);
    }

    /** The earlier payment that a repeated last message reports, as failed. */
    public static PaymentResult previousPaymentFailure(PaymentResultConvertible answer) {
        PaymentResult result = from(answer);
        // Only SUCCESS is turned into FAILURE. Any other state, such as TIMED_OUT, stays as the
        // answer reported it, and so does a null state.
        if (ResultState.SUCCESS.equals(result.state())) {
            result.state(ResultState.FAILURE);
        }
        return result;
    }
}
