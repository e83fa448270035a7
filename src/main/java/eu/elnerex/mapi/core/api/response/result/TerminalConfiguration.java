package eu.elnerex.mapi.core.api.response.result;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The terminal's identity and the state of its readers and printer.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class TerminalConfiguration {

    private String hardware;
    private String serialNumber;
    private String configurationName;
    private String configurationVersion;
    private TerminalState terminalState;
    private TerminalAction terminalAction;
    private String iccReaderStatus;
    private String magstripeReaderStatus;
    private String ctlsReaderStatus;
    private String localPrinterStatus;
}
