/*
 * Holds one shift's summary: its number, the clerk, an OPEN or CLOSED status and the per-circuit
 * TerminalTransactions. Dates stay as unparsed strings, and the list is kept as given, not copied.
 */
package eu.elnerex.mapi.core.api.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The transactions of the current shift.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class TransactionOverview {

    private String dateOfShift;
    private Integer shiftNumber;
    private TransactionOverviewStatus status;
    private String clerkID;
    private String firstTransactionDate;
    private String lastTransactionDate;
    private java.util.List<TerminalTransactions> terminalTransactions;
}
