/*
 * Builds OpiServices that put one channel-0 client under a fan-out to any number of delegates.
 * Each Service makes its client through the factory's TerminalClientFactory, with itself as the
 * client's only delegate. Connection events and received messages then reach every registered
 * delegate in order of registration. forTerminalCached keeps one Service per terminal address and
 * port in a static map, so a later flow reuses an earlier one's connection and delegate list.
 */
package eu.elnerex.mapi.opi.core;

import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.core.terminal.client.Channel0Client;
import eu.elnerex.mapi.opi.core.terminal.client.SocketFactory;
import eu.elnerex.mapi.opi.core.terminal.client.TerminalClientFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * OpiServices over a channel-0 client. The cached ones are kept per address and port, for all
 * factories alike.
 */
public class OpiServiceFactoryImpl implements OpiServiceFactory {

    /**
     * Static, so it is shared by every factory instance. The key is the terminal's address and
     * port joined by a colon, and no shown code removes an entry.
     */
    private static final Map<String, OpiService> cached = new ConcurrentHashMap<>();
    private final TerminalClientFactory terminalClientFactory;

    public OpiServiceFactoryImpl() {
        this(TerminalClientFactory.DEFAULT);
    }

    public OpiServiceFactoryImpl(TerminalClientFactory terminalClientFactory) {
        // A null factory falls back to DEFAULT rather than failing later in Service's constructor.
        this.terminalClientFactory = terminalClientFactory != null ? terminalClientFactory : TerminalClientFactory.DEFAULT;
    }

    @Override
    public OpiService forTerminal(ExternalTerminal terminal, SocketFactory socketFactory) {
        return new Service(terminal, socketFactory);
    }

    @Override
    public OpiService forTerminalCached(ExternalTerminal terminal, SocketFactory socketFactory) {
        // computeIfAbsent builds the Service only for an unseen key. Later calls for the same
        // address and port get that Service back: their socketFactory is ignored, and the client
        // comes from whichever factory instance made the first call.
        return cached.computeIfAbsent(terminal.ipAddress() + ":" + terminal.port(), k -> new Service(terminal, socketFactory));
    }

    /**
     * Inner class, so it reads the enclosing factory's terminalClientFactory. Passing this to the
     * client makes every client event go through the forwarding methods below.
     */
    private class Service implements OpiService, Channel0Client.Delegate {
        /**
         * Copy-on-write, so a delegate can add or remove itself while a forEach is dispatching to
         * a snapshot of the list, for example from the reader thread.
         */
        private final List<Channel0Client.Delegate> delegates = new CopyOnWriteArrayList<>();
        private final Channel0Client client;

        Service(ExternalTerminal terminal, SocketFactory socketFactory) {
            client = terminalClientFactory.create(terminal,
                    socketFactory != null ? socketFactory : SocketFactory.DEFAULT, this);
        }

        @Override
        public void connect() {
            // The client returns true when it is already connected. Every delegate then hears
            // connected() again, including machines that connected earlier on a cached Service.
            if (client.connect()) {
                connected();
            } else {
                connectionFailed();
            }
        }

        @Override
        public void disconnect() {
            client.disconnect();
        }

        @Override
        public boolean isConnected() {
            return client.isConnected();
        }

        @Override
        public void sendToTerminal(String xml) {
            // An unsent message gets no reply; the machine's T2 wait then ends the flow.
            if (!client.send(xml)) {
                MPALogging.log("Not sent, no connection to the terminal");
            }
        }

        @Override
        public void addDelegate(Channel0Client.Delegate delegate) {
            // A delegate added twice is kept once, so it hears each event only once.
            if (!delegates.contains(delegate)) {
                delegates.add(delegate);
            }
        }

        @Override
        public void removeDelegate(Channel0Client.Delegate delegate) {
            delegates.remove(delegate);
        }

        @Override
        public void connected() {
            delegates.forEach(Channel0Client.Delegate::connected);
        }

        @Override
        public void received(String xml) {
            delegates.forEach(d -> d.received(xml));
        }

        @Override
        public void connectionFailed() {
            delegates.forEach(Channel0Client.Delegate::connectionFailed);
        }

        @Override
        public void connectionLost() {
            delegates.forEach(Channel0Client.Delegate::connectionLost);
        }

        /**
         * This does not come from the client. A caller invokes it, and it is fanned out like the
         * client's events.
         */
        @Override
        public void t2Timeout() {
            delegates.forEach(Channel0Client.Delegate::t2Timeout);
        }
    }
}
