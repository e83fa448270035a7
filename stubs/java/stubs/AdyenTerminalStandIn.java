// Stand-in for an Adyen payment terminal on the LAN (a device, not rebuilt): the Terminal API over
// HTTPS on 127.0.0.1:8443 (POST /nexo), with a certificate from a CA made for it (the CA ships as
// the app asset adyen-terminalfleet-test.crt). It opens each request with its key (identifier
// "standin-key", passphrase "standin-passphrase", version 1) and answers, protected with the same
// key, from what the request holds: a payment or refund waits PAYMENT_MILLIS or until it is
// aborted, then authorises the requested amount (plus a 10% tip when AskGratuity is asked); a
// reversal reverses the whole rest of a payment it answered, or the ReversedAmount; an abort
// (which nexo answers with nothing) ends the running payment it names; a diagnosis reports Busy
// while a payment runs; a print checks that the XHTML is well-formed. A request it can't open gets
// HTTP 400 with the reason.
package stubs;

import com.adyen.model.terminal.security.SecurityKey;
import com.adyen.service.TerminalMessageProtection;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public final class AdyenTerminalStandIn {
    public static final int PORT = 8443;
    static final long PAYMENT_MILLIS = 3000;
    private static HttpsServer server;

    private final SecurityKey key = new SecurityKey();
    /** Payments waiting on the terminal, by SaleID/ServiceID; completed with an abort reason. */
    private final Map<String, CompletableFuture<String>> running = new ConcurrentHashMap<>();
    /** Payments it authorised, by POITransactionID: currency and the amount left to reverse. */
    private final Map<String, Object[]> payments = new ConcurrentHashMap<>();

    private AdyenTerminalStandIn() {
        key.setKeyIdentifier("standin-key");
        key.setPassphrase("standin-passphrase");
        key.setKeyVersion(1);
        key.setAdyenCryptoVersion(1);
    }

    static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = AdyenTerminalStandIn.class.getResourceAsStream("/adyen-terminal.p12")) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer https;
        try {
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            // Another Robolectric sandbox of this process started it already.
            return;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/nexo", new AdyenTerminalStandIn()::handle);
        https.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "adyen-terminal");
            thread.setDaemon(true);
            return thread;
        }));
        https.start();
        server = https;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        JsonObject request = null;
        try (InputStream in = exchange.getRequestBody()) {
            JsonObject envelope = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("SaleToPOIRequest");
            request = TerminalMessageProtection.open(envelope, key);
            JsonObject answer = answer(request);
            reply = answer == null ? "" : wrap(TerminalMessageProtection.protect(answer, key));
        } catch (Exception e) {
            status = request == null ? 400 : 500;
            reply = error((request == null ? "cannot open the request: " : "") + e.getMessage());
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String wrap(JsonObject response) {
        JsonObject out = new JsonObject();
        out.add("SaleToPOIResponse", response);
        return out.toString();
    }

    private static String error(String message) {
        JsonObject out = new JsonObject();
        out.addProperty("error", message);
        return out.toString();
    }

    private JsonObject answer(JsonObject request) throws Exception {
        JsonObject header = request.getAsJsonObject("MessageHeader");
        JsonObject replyHeader = header.deepCopy();
        replyHeader.addProperty("MessageType", "Response");
        JsonObject out = new JsonObject();
        out.add("MessageHeader", replyHeader);
        String category = header.get("MessageCategory").getAsString();
        switch (category) {
            case "Payment":
                out.add("PaymentResponse", payment(header, request.getAsJsonObject("PaymentRequest")));
                return out;
            case "Reversal":
                out.add("ReversalResponse", reversal(request.getAsJsonObject("ReversalRequest")));
                return out;
            case "Abort":
                abort(request.getAsJsonObject("AbortRequest"));
                return null;
            case "Diagnosis":
                out.add("DiagnosisResponse", diagnosis(request.getAsJsonObject("DiagnosisRequest")));
                return out;
            case "Print":
                out.add("PrintResponse", print(request.getAsJsonObject("PrintRequest")));
                return out;
            default:
                throw new IllegalArgumentException("no service for category " + category);
        }
    }

    private JsonObject payment(JsonObject header, JsonObject request) throws Exception {
        String runningKey = header.get("SaleID").getAsString() + "/" + header.get("ServiceID").getAsString();
        CompletableFuture<String> abort = new CompletableFuture<>();
        running.put(runningKey, abort);
        String abortReason;
        try {
            // A real terminal waits on the shopper's card instead of a fixed time, but here only
            // the clock and an abort decide the outcome: once PAYMENT_MILLIS passes with no abort,
            // the payment goes on to be approved.
            abortReason = abort.get(PAYMENT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException done) {
            abortReason = null;
        } finally {
            running.remove(runningKey);
        }

        JsonObject saleData = request.getAsJsonObject("SaleData");
        JsonObject amounts = request.getAsJsonObject("PaymentTransaction").getAsJsonObject("AmountsReq");
        JsonObject paymentData = request.getAsJsonObject("PaymentData");
        String paymentType = paymentData != null && paymentData.has("PaymentType") ? paymentData.get("PaymentType").getAsString() : "Normal";
        // The ID is STANDIN followed by 12 random hex characters in upper case, a form unlike the
        // transaction IDs a real terminal returns; reversals later look the payment up by this ID.
        String transactionId = "STANDIN" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();

        JsonObject out = new JsonObject();
        JsonObject sale = new JsonObject();
        sale.add("SaleTransactionID", saleData.get("SaleTransactionID"));
        out.add("SaleData", sale);
        out.add("POIData", poiData(transactionId));
        if (abortReason != null) {
            out.add("Response", response("Failure", "Aborted", "abortReason=" + abortReason));
            return out;
        }
        BigDecimal amount = amounts.get("RequestedAmount").getAsBigDecimal();
        String currency = amounts.get("Currency").getAsString();
        JsonObject acquirerData = saleData.getAsJsonObject("SaleToAcquirerData");
        boolean askGratuity = acquirerData != null && acquirerData.has("TenderOption")
                && "AskGratuity".equals(acquirerData.get("TenderOption").getAsString());
        // A real terminal lets the shopper choose or enter the tip, but here it is fixed at 10%,
        // rounded half up to cents: a RequestedAmount of 12.35 gives a tip of 1.235, rounded to
        // 1.24, so 13.59 is authorised.
        BigDecimal tip = askGratuity ? amount.multiply(new BigDecimal("0.10")).setScale(2, RoundingMode.HALF_UP) : null;
        BigDecimal authorized = tip == null ? amount : amount.add(tip);
        if ("Normal".equals(paymentType)) payments.put(transactionId, new Object[] {currency, authorized});

        JsonObject amountsResp = new JsonObject();
        amountsResp.addProperty("Currency", currency);
        amountsResp.addProperty("AuthorizedAmount", authorized);
        if (tip != null) amountsResp.addProperty("TipAmount", tip);
        JsonObject result = new JsonObject();
        result.addProperty("PaymentType", paymentType);
        result.add("AmountsResp", amountsResp);
        out.add("Response", response("Success", null, null));
        out.add("PaymentResult", result);
        return out;
    }

    private JsonObject reversal(JsonObject request) {
        String original = request.getAsJsonObject("OriginalPOITransaction").getAsJsonObject("POITransactionID")
                .get("TransactionID").getAsString();
        JsonObject out = new JsonObject();
        out.add("POIData", poiData("STANDINR" + UUID.randomUUID().toString().replace("-", "").substring(0, 11).toUpperCase()));
        Object[] payment = payments.get(original);
        if (payment == null) {
            out.add("Response", response("Failure", "NotFound", "no payment " + original));
            return out;
        }
        JsonObject acquirerData = request.getAsJsonObject("SaleData").getAsJsonObject("SaleToAcquirerData");
        String currency = acquirerData != null && acquirerData.has("Currency") ? acquirerData.get("Currency").getAsString() : (String) payment[0];
        synchronized (payment) {
            BigDecimal left = (BigDecimal) payment[1];
            BigDecimal reversed = request.has("ReversedAmount") ? request.get("ReversedAmount").getAsBigDecimal() : left;
            if (!currency.equals(payment[0]) || reversed.signum() <= 0 || reversed.compareTo(left) > 0) {
                out.add("Response", response("Failure", "NotAllowed", "left to reverse: " + left + " " + payment[0]));
                return out;
            }
            payment[1] = left.subtract(reversed);
            out.add("Response", response("Success", null, null));
            out.addProperty("ReversedAmount", reversed);
            return out;
        }
    }

    private void abort(JsonObject request) {
        JsonObject reference = request.getAsJsonObject("MessageReference");
        JsonElement serviceId = reference.get("ServiceID");
        JsonElement saleId = reference.get("SaleID");
        if (serviceId == null || saleId == null) return;
        CompletableFuture<String> payment = running.get(saleId.getAsString() + "/" + serviceId.getAsString());
        if (payment != null) payment.complete(request.has("AbortReason") ? request.get("AbortReason").getAsString() : "");
    }

    private JsonObject diagnosis(JsonObject request) {
        JsonObject out = new JsonObject();
        out.add("Response", response("Success", null, null));
        JsonObject poiStatus = new JsonObject();
        poiStatus.addProperty("GlobalStatus", running.isEmpty() ? "OK" : "Busy");
        out.add("POIStatus", poiStatus);
        if (request.has("HostDiagnosisFlag") && request.get("HostDiagnosisFlag").getAsBoolean()) {
            JsonObject host = new JsonObject();
            // The host status is fixed at one acquirer that is always reported reachable, whereas
            // a real terminal reports the hosts it actually checked.
            host.addProperty("AcquirerID", "StandInAcquirer");
            host.addProperty("IsReachableFlag", true);
            JsonArray hosts = new JsonArray();
            hosts.add(host);
            out.add("HostStatus", hosts);
        }
        return out;
    }

    private JsonObject print(JsonObject request) {
        JsonObject output = request.getAsJsonObject("PrintOutput");
        JsonObject out = new JsonObject();
        out.add("DocumentQualifier", output.get("DocumentQualifier"));
        byte[] xhtml = Base64.getDecoder().decode(output.getAsJsonObject("OutputContent").get("OutputXHTML").getAsString());
        try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xhtml));
            out.add("Response", response("Success", null, null));
        } catch (Exception e) {
            out.add("Response", response("Failure", "MessageFormat", "not well-formed XHTML: " + e.getMessage()));
        }
        return out;
    }

    private static JsonObject poiData(String transactionId) {
        JsonObject id = new JsonObject();
        id.addProperty("TransactionID", transactionId);
        id.addProperty("TimeStamp", Instant.now().toString());
        JsonObject poiData = new JsonObject();
        poiData.add("POITransactionID", id);
        return poiData;
    }

    private static JsonObject response(String result, String errorCondition, String additional) {
        JsonObject response = new JsonObject();
        response.addProperty("Result", result);
        if (errorCondition != null) response.addProperty("ErrorCondition", errorCondition);
        if (additional != null) response.addProperty("AdditionalResponse", additional);
        return response;
    }
}
