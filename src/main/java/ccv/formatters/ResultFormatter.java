/*
 * Contract for printing a payment administration result in a formatted way.
 */
package ccv.formatters;

import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;

public interface ResultFormatter<T> {
    void printFormatted(PaymentAdministrationResult result);
}
