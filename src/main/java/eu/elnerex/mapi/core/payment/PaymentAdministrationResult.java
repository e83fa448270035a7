package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.Result;
import eu.elnerex.mapi.core.requests.ResultState;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

/**
 * The result of an administration operation (status, abort, ticket, closing...); R is the
 * dialect's own answer that it was built from.
 */
@Getter
@Accessors(fluent = true)
@SuperBuilder
@ToString(callSuper = true)
public class PaymentAdministrationResult<R> extends Result {

    private R result;

    public PaymentAdministrationResult<R> result(R result) {
        this.result = result;
        return this;
    }

    public static PaymentAdministrationResult success(PaymentResultConvertible answer) {
        return answer.copyTo(PaymentAdministrationResult.builder().result(answer).build());
    }

    public static PaymentAdministrationResult failure(PaymentResultConvertible answer) {
        return answer.copyTo(PaymentAdministrationResult.builder().result(answer).build());
    }

    public static PaymentAdministrationResult success(ResultState state) {
        return PaymentAdministrationResult.builder().result(state).state(state).build();
    }

    public static PaymentAdministrationResult failure(ResultState state) {
        return PaymentAdministrationResult.builder().result(state).state(state).build();
    }

    /** Wraps a payment result, e.g. the one a repeated last message gives back. */
    public static PaymentAdministrationResult success(PaymentResult payment) {
        return PaymentAdministrationResult.builder().result(payment).state(payment.state()).build();
    }
}
