/*
 * Immutable total for one card circuit and payment type; the Lombok constructor takes the fields
 * in declaration order: amount, cardCircuit, paymentType, numberPayments.
 */
package eu.elnerex.mapi.core.api.response.result;

import eu.elnerex.mapi.core.payment.Money;

import lombok.AllArgsConstructor;
import lombok.ToString;

/**
 * The total of one card scheme and payment type in a reconciliation.
 */
@AllArgsConstructor
@ToString
public class ReconciliationCardCircuitTotal {

    private final Money amount;
    private final String cardCircuit;
    private final String paymentType;
    private final int numberPayments;

    public Money amount() {
        return amount;
    }

    public String cardCircuit() {
        return cardCircuit;
    }

    /**
     * These two getters use bean-style names while the two above are fluent, so callers use both
     * styles.
     */
    public String getPaymentType() {
        return paymentType;
    }

    public int getNumberPayments() {
        return numberPayments;
    }
}
