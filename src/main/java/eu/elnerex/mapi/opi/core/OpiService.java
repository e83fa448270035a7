package eu.elnerex.mapi.opi.core;

import eu.elnerex.mapi.opi.core.terminal.client.Channel0Client;

/**
 * One connection to a terminal, shared by the state machines registered on it: each hears of the
 * connection's events and of every message the terminal sends.
 */
public interface OpiService {

    /** Opens the connection (if not open) and tells the delegates connected() or connectionFailed(). */
    void connect();

    void disconnect();

    boolean isConnected();

    void sendToTerminal(String xml);

    /** Tells the delegates that the terminal's reply did not come in time. */
    void t2Timeout();

    void addDelegate(Channel0Client.Delegate delegate);

    void removeDelegate(Channel0Client.Delegate delegate);
}
