/*
 * One row of TransactionOverview.terminalTransactions: circuit and acquirer as strings, a Money
 * total, and a payment count that is an Integer and so may be null.
 */
package eu.elnerex.mapi.core.api.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The totals of one card scheme in a transaction overview.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class TerminalTransactions {

    private String cardCircuit;
    private Integer numberOfPayments;
    private String acquirer;
    private eu.elnerex.mapi.core.payment.Money amount;
}
