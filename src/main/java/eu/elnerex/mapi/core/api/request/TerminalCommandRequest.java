/*
 * Carries a total and a reduced-tax Money amount plus prepaid card and serial number strings;
 * OpiDEApi.terminalCommand takes it together with an Agent. Any field may be left null.
 */
package eu.elnerex.mapi.core.api.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A command for an online agent (e.g. tax free).
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class TerminalCommandRequest {

    private eu.elnerex.mapi.core.payment.Money totalAmount;
    private eu.elnerex.mapi.core.payment.Money reducedTaxAmount;
    private String prepaidCard;
    private String serialNumber;
}
