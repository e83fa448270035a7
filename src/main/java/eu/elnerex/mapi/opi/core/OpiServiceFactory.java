package eu.elnerex.mapi.opi.core;

import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.core.terminal.client.SocketFactory;

/**
 * Gives the OpiService of a terminal: a new one per call, or the one kept for the terminal's
 * address (so that an abort goes over the payment's connection).
 */
public interface OpiServiceFactory {

    OpiService forTerminal(ExternalTerminal terminal, SocketFactory socketFactory);

    OpiService forTerminalCached(ExternalTerminal terminal, SocketFactory socketFactory);
}
