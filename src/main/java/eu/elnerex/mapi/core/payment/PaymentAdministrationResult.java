package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.Result;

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
}
