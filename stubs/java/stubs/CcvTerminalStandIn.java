// Stand-in for the CCV payment terminal (a device running the OPI-DE terminal application, not
// served): a small OPI-DE terminal on 127.0.0.1:30002. It reads the POS's CardServiceRequests and
// ServiceRequests (4-byte big-endian length, then UTF-8 XML) and answers on the same socket: a card
// payment or refund shows "Present card" (display DeviceRequest), waits PAYMENT_DELAY_MS (an abort
// on the connection ends it as Aborted), prints the merchant and customer receipts (printer
// DeviceRequests) and answers with a CardServiceResponse computed from the request. Its rule:
// an amount ending in .66 is declined (Failure), one ending in .77 fails asking for the last
// ticket (PrintLastTicket), any other positive amount is approved. It keeps the last ticket for
// TicketReprint and answers GetStatus, Login and other ServiceRequests with Success.
package stubs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public final class CcvTerminalStandIn {
    public static final int PORT = 30002;
    public static final String TERMINAL_ID = "52500001";
    /** How long a card payment waits for the card, so that it can be aborted meanwhile. */
    public static long PAYMENT_DELAY_MS = 2000;

    private static final String NS = "http://www.nrf-arts.org/IXRetail/namespace";
    private static ServerSocket serverSocket;
    private static final AtomicInteger stan = new AtomicInteger(100);
    /** The last ticket: customer receipt, merchant receipt. */
    private static volatile List<String> lastCustomerReceipt;
    private static volatile List<String> lastMerchantReceipt;
    private static volatile String lastResponse;

    private CcvTerminalStandIn() {}

    public static synchronized void start() throws IOException {
        if (serverSocket != null) return;
        serverSocket = new ServerSocket(PORT, 10, InetAddress.getLoopbackAddress());
        serverSocket.setReuseAddress(true);
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = serverSocket.accept();
                    new Connection(s).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "ccv-terminal-stand-in");
        t.setDaemon(true);
        t.start();
    }

    private static Element parse(String xml) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    private static String text(Element root, String name) {
        var nodes = root.getElementsByTagNameNS("*", name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static final class Connection extends Thread {
        private final Socket socket;
        private final DataOutputStream out;
        private final BlockingQueue<Element> inbox = new LinkedBlockingQueue<>();
        private volatile boolean closed;
        private int sequence;

        Connection(Socket socket) throws IOException {
            super("ccv-terminal-stand-in-connection");
            setDaemon(true);
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        @Override
        public void run() {
            Thread reader = new Thread(() -> {
                try {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    while (true) {
                        byte[] b = new byte[in.readInt()];
                        in.readFully(b);
                        Element e = parse(new String(b, StandardCharsets.UTF_8));
                        if (e != null) inbox.add(e);
                    }
                } catch (IOException e) {
                    closed = true;
                }
            }, "ccv-terminal-stand-in-reader");
            reader.setDaemon(true);
            reader.start();
            try {
                while (!closed || !inbox.isEmpty()) {
                    Element request = inbox.poll(200, TimeUnit.MILLISECONDS);
                    if (request != null) handle(request);
                }
            } catch (InterruptedException | IOException ignored) {
            } finally {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        private synchronized void send(String xml) throws IOException {
            byte[] b = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
            out.writeInt(b.length);
            out.write(b);
            out.flush();
        }

        private void handle(Element request) throws IOException, InterruptedException {
            String type = request.getAttribute("RequestType");
            switch (request.getLocalName()) {
                case "CardServiceRequest":
                    switch (type) {
                        case "CardPayment", "PaymentRefund" -> payment(request, type);
                        case "TicketReprint" -> reprint(request);
                        case "AbortRequest" -> answer(request, "Failure", ""); // nothing runs
                        case "RepeatLastMessage" -> send(lastResponse != null ? lastResponse : cardResponse(request, "Failure", ""));
                        default -> answer(request, "Failure", "");
                    }
                    break;
                case "ServiceRequest":
                    // Every ServiceRequest type gets the same fixed Success and Active status,
                    // whereas a real terminal acts on the type it is sent, such as logging in or
                    // reporting its actual state.
                    send("<ServiceResponse xmlns=\"" + NS + "\" RequestType=\"" + esc(type) + "\" RequestID=\"" + esc(request.getAttribute("RequestID"))
                            + "\" WorkstationID=\"" + esc(request.getAttribute("WorkstationID")) + "\" OverallResult=\"Success\" TerminalState=\"Active\">"
                            + "<Terminal TerminalID=\"" + TERMINAL_ID + "\"/>"
                            + "<OverallStatus ConfigurationName=\"stand-in\" TerminalState=\"Active\" LocalPrinterStatus=\"Available\">"
                            + "<Identification Hardware=\"stand-in\" SerialNumber=\"" + TERMINAL_ID + "\"/></OverallStatus></ServiceResponse>");
                    break;
                default:
                    // a DeviceResponse out of turn needs no answer
            }
        }

        /** Sends a device request and waits for its response; false when an abort came instead. */
        private boolean device(Element request, String target, List<String> lines, Element[] abort) throws IOException, InterruptedException {
            StringBuilder xml = new StringBuilder("<DeviceRequest xmlns=\"" + NS + "\" RequestType=\"Output\" WorkstationID=\"" + esc(request.getAttribute("WorkstationID"))
                    + "\" RequestID=\"" + esc(request.getAttribute("RequestID")) + "\" SequenceID=\"" + (sequence++) + "\"><Output OutDeviceTarget=\"" + target + "\">");
            for (String line : lines) xml.append("<TextLine>").append(esc(line)).append("</TextLine>");
            send(xml.append("</Output></DeviceRequest>").toString());
            while (true) {
                Element next = inbox.poll(30, TimeUnit.SECONDS);
                if (next == null) return false;
                if ("DeviceResponse".equals(next.getLocalName())) return true;
                if ("AbortRequest".equals(next.getAttribute("RequestType"))) {
                    abort[0] = next;
                    return false;
                }
            }
        }

        private void payment(Element request, String type) throws IOException, InterruptedException {
            String amountText = text(request, "TotalAmount");
            Element total = (Element) request.getElementsByTagNameNS("*", "TotalAmount").item(0);
            String currency = total == null ? "EUR" : total.getAttribute("Currency");
            BigDecimal amount = amountText == null || amountText.isEmpty() ? BigDecimal.ZERO : new BigDecimal(amountText);
            Element[] abort = new Element[1];
            if (!device(request, "CashierDisplay", List.of("Present card", amount.toPlainString() + " " + currency), abort)) {
                finishAborted(request, abort[0]);
                return;
            }
            // waiting for the card; an abort on the connection ends the payment
            Element next = inbox.poll(PAYMENT_DELAY_MS, TimeUnit.MILLISECONDS);
            if (next != null && "AbortRequest".equals(next.getAttribute("RequestType"))) {
                finishAborted(request, next);
                return;
            }
            String cents = amount.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
            String result = amount.signum() <= 0 || cents.endsWith(".66") ? "Failure" : cents.endsWith(".77") ? "PrintLastTicket" : "Success";
            String when = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
            int trace = stan.incrementAndGet();
            String label = "PaymentRefund".equals(type) ? "REFUND" : "PAYMENT";
            String outcome = "Success".equals(result) ? "APPROVED" : "DECLINED";
            // The receipt's card lines are fixed at one card scheme and the masked PAN ****1234,
            // whereas a real terminal prints the card it read.
            List<String> merchant = new ArrayList<>(List.of("MERCHANT COPY", label + " " + cents + " " + currency, "TERMINAL " + TERMINAL_ID, "STAN " + trace, when, outcome));
            List<String> customer = new ArrayList<>(List.of("CUSTOMER COPY", label + " " + cents + " " + currency, "GIROCARD ****1234", "STAN " + trace, when, outcome));
            if (!device(request, "Printer", merchant, abort) || !device(request, "PrinterReceipt", customer, abort)) {
                finishAborted(request, abort[0]);
                return;
            }
            lastMerchantReceipt = merchant;
            lastCustomerReceipt = customer;
            // The acquirer, card scheme and PAN are fixed values, and the approval code is only
            // the STAN padded to six digits (STAN 101 gives 000101) rather than a code from an
            // acquirer.
            String tender = "<Terminal TerminalID=\"" + TERMINAL_ID + "\" STAN=\"" + trace + "\"/>"
                    + "<Tender><TotalAmount Currency=\"" + esc(currency) + "\">" + cents + "</TotalAmount>"
                    + "<Authorisation AcquirerID=\"STAND-IN\" CardCircuit=\"GIROCARD\" CardPAN=\"****1234\" TimeStamp=\"" + when + "\" ReceiptNumber=\"" + trace + "\""
                    + ("Success".equals(result) ? " ApprovalCode=\"" + String.format("%06d", trace) + "\"" : "") + "/></Tender>";
            // Every decline carries the same ErrorCode 05, whereas a real terminal reports the
            // reason it got.
            String error = "Failure".equals(result) ? " ErrorCode=\"05\" ErrorText=\"Declined: the stand-in refuses amounts ending in .66\"" : "";
            answer(request, result, error + ">" + tender);
        }

        private void finishAborted(Element payment, Element abort) throws IOException {
            if (abort != null) answer(abort, "Success", "");
            answer(payment, "Aborted", "");
        }

        private void reprint(Element request) throws IOException, InterruptedException {
            if (lastCustomerReceipt == null) {
                answer(request, "Failure", "");
                return;
            }
            Element[] abort = new Element[1];
            if (device(request, "Printer", lastMerchantReceipt, abort) && device(request, "PrinterReceipt", lastCustomerReceipt, abort)) {
                answer(request, "Success", "");
            } else {
                answer(request, "Aborted", "");
            }
        }

        /** rest: further attributes, or "...>" and the children. */
        private void answer(Element request, String result, String rest) throws IOException {
            send(cardResponse(request, result, rest));
        }

        private String cardResponse(Element request, String result, String rest) {
            String head = "<CardServiceResponse xmlns=\"" + NS + "\" RequestType=\"" + esc(request.getAttribute("RequestType"))
                    + "\" WorkstationID=\"" + esc(request.getAttribute("WorkstationID")) + "\" RequestID=\"" + esc(request.getAttribute("RequestID"))
                    + "\" OverallResult=\"" + result + "\"";
            String xml = rest.contains(">") ? head + rest + "</CardServiceResponse>" : head + rest + "/>";
            if (!"AbortRequest".equals(request.getAttribute("RequestType"))) lastResponse = xml;
            return xml;
        }
    }
}
