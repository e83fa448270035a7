package eu.elnerex.mapi.core.terminal;

import eu.elnerex.mapi.core.api.PasswordLevel;
import eu.elnerex.mapi.core.payment.ReceiptMode;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The payment terminal a call goes to: where it is, how it is reached and which OPI dialect it
 * speaks.
 */
@Getter
@Accessors(fluent = true)
@Builder
@ToString
public class ExternalTerminal {

    private final String ipAddress;
    private final Integer port;
    /** Second port for the terminal's device requests; used in DUAL_SOCKET mode. */
    private final Integer compatibilityPort;
    private final SocketMode socketMode;
    private final TerminalType terminalType;
    private final String workstationId;
    private final LanguageCode languageCode;
    /** A terminal on the shop's network is reached directly by the POS. */
    @Builder.Default
    private final TerminalAccessedBy terminalAccessedBy = TerminalAccessedBy.LOCAL;
    private final boolean cutPreviousConnection;
    private final PasswordLevel passwordLevel;
    private final String merchantEmailAddress;
    private final ReceiptMode receiptMode;

    public enum TerminalType {
        ATTENDED_OPI_DE, ATTENDED_OPI_CH, ATTENDED_OPI_NL
    }

    public enum SocketMode {
        SINGLE_SOCKET, DUAL_SOCKET
    }
}
