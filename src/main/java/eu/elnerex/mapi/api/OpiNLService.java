package eu.elnerex.mapi.api;

import eu.elnerex.mapi.core.api.OpiNLApi;
import eu.elnerex.mapi.core.api.TerminalApi;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

/**
 * The OPI-NL operations: each call goes to the terminal's dialect (see Dialects). A dialect whose
 * terminal service is no OpiNLApi answers as OpiNLApi's defaults do.
 */
public class OpiNLService {

    private static final OpiNLApi UNSUPPORTED = new OpiNLApi() {
    };

    private static OpiNLApi of(ExternalTerminal externalTerminal) {
        TerminalApi terminal = Dialects.of(externalTerminal).terminal();
        return terminal instanceof OpiNLApi ? (OpiNLApi) terminal : UNSUPPORTED;
    }

    public void displayStartMenu(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        of(externalTerminal).displayStartMenu(externalTerminal, delegate);
    }
}
