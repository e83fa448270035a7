package eu.elnerex.mapi.opi.core;

import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.terminal.client.SocketFactory;
import eu.elnerex.mapi.opi.core.terminal.client.TerminalClientFactory;

/**
 * What the dialect services share: the serializer, the socket factory, and a thread per operation.
 */
public abstract class BaseService {

    protected final XmlSerializer serializer;
    protected final SocketFactory socketFactory;
    protected final TerminalClientFactory terminalClientFactory;

    protected BaseService(XmlSerializer serializer) {
        this(serializer, SocketFactory.DEFAULT, TerminalClientFactory.DEFAULT);
    }

    protected BaseService(XmlSerializer serializer, SocketFactory socketFactory, TerminalClientFactory terminalClientFactory) {
        this.serializer = serializer;
        this.socketFactory = socketFactory;
        this.terminalClientFactory = terminalClientFactory;
    }

    /** Runs the operation on a thread of its own, named "[Thread: name]". */
    protected void run(Runnable operation, String threadName) {
        Thread thread = new Thread(operation);
        thread.setName("[Thread: " + threadName + "]");
        thread.start();
    }
}
