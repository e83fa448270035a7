/*
 * An immutable amount and currency. Equality compares both fields, and BigDecimal.equals counts
 * scale, so 1.0 EUR and 1.00 EUR are not equal.
 */
package eu.elnerex.mapi.core.payment;

import java.math.BigDecimal;
import java.util.Currency;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An amount in a currency.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class Money {

    private final BigDecimal value;
    private final Currency currency;

    public Currency getCurrency() {
        return currency;
    }
}
