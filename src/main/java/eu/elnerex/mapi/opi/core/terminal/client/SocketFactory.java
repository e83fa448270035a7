package eu.elnerex.mapi.opi.core.terminal.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens the TCP sockets the terminal clients talk over.
 */
public interface SocketFactory {

    /** Plain TCP, with the connect time-out below. */
    SocketFactory DEFAULT = (host, port) -> {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), 10_000);
        return socket;
    };

    Socket create(String host, int port) throws IOException;
}
