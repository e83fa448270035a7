package eu.elnerex.mapi.opi.core.terminal.client;

import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * OPI channel 0: the POS's connection to the terminal's port. Requests go out on it, and the
 * terminal answers on it, its device requests included (they are tunnelled through channel 0 when
 * the request carries ElmeTunnelCallback="true"). Each message is framed as a 4-byte big-endian
 * length followed by that many bytes of UTF-8 XML. Received messages are handed to the delegate on
 * the client's reader thread.
 */
public class Channel0Client {

    /** What a channel reports. */
    public interface Delegate {
        void connected();

        void received(String xml);

        void connectionFailed();

        void connectionLost();

        void t2Timeout();
    }

    private final ExternalTerminal terminal;
    private final SocketFactory socketFactory;
    private final Delegate delegate;
    private volatile Socket socket;
    private DataOutputStream out;

    public Channel0Client(ExternalTerminal terminal, SocketFactory socketFactory, Delegate delegate) {
        this.terminal = terminal;
        this.socketFactory = socketFactory;
        this.delegate = delegate;
    }

    /** Opens the socket and starts reading; false when the terminal can't be reached. */
    public synchronized boolean connect() {
        if (isConnected()) {
            return true;
        }
        try {
            Socket s = socketFactory.create(terminal.ipAddress(), terminal.port());
            out = new DataOutputStream(s.getOutputStream());
            socket = s;
        } catch (IOException e) {
            MPALogging.log("Unable to connect to terminal " + terminal.ipAddress() + ":" + terminal.port(), e);
            return false;
        }
        Socket s = socket;
        Thread reader = new Thread(() -> read(s), "[Thread: OPI channel 0]");
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    private void read(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] message = new byte[in.readInt()];
                in.readFully(message);
                String xml = new String(message, StandardCharsets.UTF_8);
                MPALogging.log("Received from terminal: " + xml);
                delegate.received(xml);
            }
        } catch (IOException e) {
            // A socket closed by disconnect() is no lost connection.
            if (socket == s) {
                socket = null;
                try {
                    s.close();
                } catch (IOException ignored) {
                }
                delegate.connectionLost();
            }
        }
    }

    public synchronized boolean send(String xml) {
        if (!isConnected()) {
            return false;
        }
        try {
            MPALogging.log("Sending to terminal: " + xml);
            byte[] message = xml.getBytes(StandardCharsets.UTF_8);
            out.writeInt(message.length);
            out.write(message);
            out.flush();
            return true;
        } catch (IOException e) {
            MPALogging.log("Unable to send to terminal", e);
            return false;
        }
    }

    public boolean isConnected() {
        Socket s = socket;
        return s != null && !s.isClosed();
    }

    public void disconnect() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
