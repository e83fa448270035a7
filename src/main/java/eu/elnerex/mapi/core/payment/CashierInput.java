package eu.elnerex.mapi.core.payment;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An input the terminal asks of the cashier. commandRequest().command() names the kind of answer
 * wanted: GetChar, GetConfirmation or GetDecimals.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@Builder
@ToString
public class CashierInput {

    private final CommandRequest commandRequest;
    private final String text;

    @Getter
    @Accessors(fluent = true)
    @AllArgsConstructor
    @ToString
    public static class CommandRequest {
        private final String command;
    }
}
