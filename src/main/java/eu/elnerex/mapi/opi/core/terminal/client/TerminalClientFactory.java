package eu.elnerex.mapi.opi.core.terminal.client;

import eu.elnerex.mapi.core.terminal.ExternalTerminal;

/**
 * Makes the channel-0 client of a terminal.
 */
public interface TerminalClientFactory {

    TerminalClientFactory DEFAULT = Channel0Client::new;

    Channel0Client create(ExternalTerminal terminal, SocketFactory socketFactory, Channel0Client.Delegate delegate);
}
