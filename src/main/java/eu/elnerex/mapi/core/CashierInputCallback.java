package eu.elnerex.mapi.core;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The cashier's answer to an input request: text, a confirmation or a number; only the one the command asked for is set.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class CashierInputCallback {

    private String charCommand;
    private Boolean booleanCommand;
    private Integer numberCommand;
}
