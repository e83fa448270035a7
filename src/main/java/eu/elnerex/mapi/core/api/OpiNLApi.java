package eu.elnerex.mapi.core.api;

import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

/**
 * The operations only an OPI-NL terminal offers, beside the TerminalApi ones; unsupported unless
 * overridden.
 */
public interface OpiNLApi extends TerminalApi {

    default void displayStartMenu(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        TerminalApi.unsupported();
    }
}
