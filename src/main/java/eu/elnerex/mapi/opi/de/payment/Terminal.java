package eu.elnerex.mapi.opi.de.payment;

import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Root;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The answering terminal: its id and the trace number of the transaction.
 */
@Root(name = "Terminal")
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class Terminal {

    @Attribute(name = "TerminalID", required = false)
    private String terminalID;

    @Attribute(name = "STAN", required = false)
    private String stan;
}
