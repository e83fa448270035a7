/*
 * Bridges a React Native app to a payment terminal through the Adyen Terminal API local endpoint.
 * initAdyen must run first. It builds a TLS context that trusts one bundled root certificate, and
 * it wraps the HTTP client so each thread keeps the raw response body. It also wraps
 * TerminalLocalAPI so every thrown error, and every reply whose Result is "Failure", is written to
 * AdyenErrorHistory. Each exposed send method runs on a four-thread pool, builds a nexo
 * SaleToPOIRequest through get...Request builders that share getMessageHeader, and resolves the JS
 * promise with the response serialized as JSON. Payments publish their service ID in
 * runningPaymentServiceId so a later abort can target them.
 */
package com.alrivik.adyen;

import android.util.Base64;
import android.util.Log;

import com.adyen.Client;
import com.adyen.Config;
import com.adyen.constants.ApiConstants;
import com.adyen.enums.Environment;
import com.adyen.httpclient.AdyenHttpClient;
import com.adyen.httpclient.HTTPClientException;
import com.adyen.httpclient.TerminalLocalAPIHostnameVerifier;
import com.adyen.model.RequestOptions;
import com.adyen.model.nexo.AbortRequest;
import com.adyen.model.nexo.AmountsReq;
import com.adyen.model.nexo.DiagnosisRequest;
import com.adyen.model.nexo.DocumentQualifierType;
import com.adyen.model.nexo.MessageCategoryType;
import com.adyen.model.nexo.MessageClassType;
import com.adyen.model.nexo.MessageHeader;
import com.adyen.model.nexo.MessageReference;
import com.adyen.model.nexo.MessageType;
import com.adyen.model.nexo.OriginalPOITransaction;
import com.adyen.model.nexo.OutputContent;
import com.adyen.model.nexo.OutputFormatType;
import com.adyen.model.nexo.PaymentData;
import com.adyen.model.nexo.PaymentRequest;
import com.adyen.model.nexo.PaymentTransaction;
import com.adyen.model.nexo.PaymentType;
import com.adyen.model.nexo.PrintOutput;
import com.adyen.model.nexo.PrintRequest;
import com.adyen.model.nexo.ResponseModeType;
import com.adyen.model.nexo.ReversalReasonType;
import com.adyen.model.nexo.ReversalRequest;
import com.adyen.model.nexo.SaleData;
import com.adyen.model.nexo.SaleToPOIRequest;
import com.adyen.model.nexo.TransactionIdentification;
import com.adyen.model.terminal.SaleToAcquirerData;
import com.adyen.model.terminal.TerminalAPIRequest;
import com.adyen.model.terminal.TerminalAPIResponse;
import com.adyen.model.terminal.security.SecurityKey;
import com.adyen.service.TerminalLocalAPI;
import com.adyen.service.exception.ApiException;
import com.adyen.terminal.serialization.TerminalAPIGsonBuilder;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.datatype.DatatypeFactory;

public class AdyenModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext context;
    /**
     * Four workers let up to four terminal calls be in flight at once, so an abort can run while a
     * payment call is still blocked waiting on the terminal.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(4);
    /**
     * Gson set up for Terminal API models. It serializes responses for JS and also feeds
     * recordTerminalFailure, whose key lookups such as "SaleToPOIResponse" rely on the names it
     * produces.
     */
    private final Gson terminalApiGson;
    private final AdyenErrorHistory adyenErrors;

    /**
     * Empty until initAdyen sets them; every header from getMessageHeader copies these values as
     * they are when the request is built.
     */
    private String poiId = "";
    private String saleID = "";

    /**
     * Null until initAdyen runs; the payment and reversal builders call it for timestamps, so they
     * depend on init having happened.
     */
    private DatatypeFactory dataTypeFactory;

    /**
     * Null until initAdyen succeeds; each later successful initAdyen replaces it with a newly
     * configured instance.
     */
    private TerminalLocalAPI terminalLocalAPI;
    /**
     * Service ID of the payment currently inside requestPayment, or null when none is; read by the
     * abort methods from other pool threads.
     */
    private final AtomicReference<String> runningPaymentServiceId = new AtomicReference<>();

    /**
     * Only the serializer and error history are created here; no terminal connection exists until
     * initAdyen is called.
     */
    public AdyenModule(ReactApplicationContext context) {
        super(context);
        this.context = context;
        this.terminalApiGson = TerminalAPIGsonBuilder.create();
        this.adyenErrors = new AdyenErrorHistory(context);
    }

    @Override
    public String getName() {
        return "AdyenModule";
    }

    @ReactMethod
    public void getAdyenErrors(Promise promise) {
        // Answers directly on the calling thread with whatever AdyenErrorHistory.read returns; it
        // does not touch the terminal or the thread pool.
        promise.resolve(this.adyenErrors.read());
    }

    /**
     * httpProtocol 1 selects the test environment and test root certificate; any other value
     * selects live. timeout is in milliseconds and serves as both connect and read timeout. On any
     * failure the error is recorded under "Init" and the promise is rejected with its message,
     * leaving the previous terminalLocalAPI, if any, in place.
     */
    @ReactMethod
    public void initAdyen(int httpProtocol,
                          String apiEndpoint,
                          String poiId,
                          String saleId,
                          String keyIdentifier,
                          String passphrase,
                          int timeout,
                          Promise promise) throws Exception {

        try {

            dataTypeFactory = DatatypeFactory.newInstance();
            this.poiId = poiId;
            this.saleID = saleId;
            // The certificate file is read from the app assets, so the chosen name must exist
            // there or open throws and init is rejected.
            String rootCertificateName = httpProtocol == 1 ? "adyen-terminalfleet-test.crt" : "adyen-terminalfleet-live.crt";

            // create a local keyStore acting as a trustManager
            InputStream inputStream = context.getAssets().open(rootCertificateName);
            KeyStore localTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            localTrustStore.load(null, null); // Make an empty store
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate cert = cf.generateCertificate(inputStream);
            inputStream.close();

            // Import the cert to the local store
            localTrustStore.setCertificateEntry("adyenRootCertificate", cert);

            // Create a TrustManager that trusts the CAs in our KeyStore.
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(localTrustStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers are passed, so no client certificate is offered; server chains are
            // checked only against the single bundled root.
            sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());

            Environment httpEnvironment = httpProtocol == 1 ? Environment.TEST : Environment.LIVE;
            Config config = new Config();
            config.setEnvironment(httpEnvironment);
            config.setTerminalApiLocalEndpoint("https://" + apiEndpoint);
            config.setSSLContext(sslContext);
            // The hostname verifier is built for the same environment as the rest of the config,
            // so test and live settings never mix.
            config.setHostnameVerifier(new TerminalLocalAPIHostnameVerifier(httpEnvironment));
            config.setConnectionTimeoutMillis(timeout);
            config.setReadTimeoutMillis(timeout);

            Client adyenClient = new Client(config);

            // keeps the raw response body of the current request for error recording
            final ThreadLocal<String> responseBody = new ThreadLocal<String>();
            // The subclass stores the body in responseBody both on success and when an HTTP error
            // carries one, then returns or rethrows unchanged. The wrapper below reads it to
            // enrich error records. It is a ThreadLocal because pool threads send requests at the
            // same time.
            adyenClient.setHttpClient(new AdyenHttpClient() {
                @Override
                public String request(String endpoint, String requestBody, Config config, boolean withTimeout, RequestOptions requestOptions,
                                      ApiConstants.HttpMethod method, Map<String, String> headers) throws IOException, HTTPClientException {
                    try {
                        final String res = super.request(endpoint, requestBody, config, withTimeout, requestOptions, method, headers);
                        responseBody.set(res);
                        return res;
                    } catch (HTTPClientException httpException) {
                        responseBody.set(httpException.getResponseBody());
                        throw httpException;
                    }
                }
            });

            SecurityKey securityKey = new SecurityKey();
            securityKey.setKeyVersion(1);
            securityKey.setAdyenCryptoVersion(1);
            securityKey.setKeyIdentifier(keyIdentifier);
            securityKey.setPassphrase(passphrase);

            // The returned response is passed through untouched; the only added effect is writing
            // failures to adyenErrors.
            terminalLocalAPI = new TerminalLocalAPI(adyenClient, securityKey) {
                @Override
                public TerminalAPIResponse request(TerminalAPIRequest message) throws Exception {
                    // Clears any value left by an earlier task on this pooled thread, so a stale
                    // body is never attributed to this request.
                    responseBody.remove();

                    final TerminalAPIResponse res;
                    try {
                        res = super.request(message);
                        // A reply that arrives normally but reports Result "Failure" is recorded
                        // here without being turned into an exception.
                        recordTerminalFailure(message, res);
                    } catch (Exception ex) {
                        try {
                            final MessageHeader mh = message.getSaleToPOIRequest().getMessageHeader();

                            final String type = mh.getMessageCategory().value();
                            final String msg = ex.getMessage();

                            // ApiException yields its HTTP status code. Otherwise the status is
                            // "no-response" when no body was captured, as after a connection
                            // timeout, or "2xx" when a body came back but a later step still
                            // threw.
                            final String statusCode = ex instanceof ApiException ? String.valueOf(((ApiException) ex).getStatusCode()) : responseBody.get() == null ? "no-response" : "2xx";

                            adyenErrors.record(type, msg, responseBody.get(), ex.getClass().getName() + "\n" + Arrays.toString(ex.getStackTrace()), statusCode);
                        } catch (RuntimeException | LinkageError | StackOverflowError ignore) {
                        }
                        throw ex;
                    } finally {
                        // Runs on every path so the pooled thread carries no body into its next
                        // task.
                        responseBody.remove();
                    }
                    return res;
                }
            };

            promise.resolve("ok");
        } catch (Exception e) {
            // Init failures have no response body or HTTP status, so both are recorded as null.
            adyenErrors.record("Init", e.getMessage(), null, e.getClass().getName() + "\n" + Arrays.toString(e.getStackTrace()), null);
            promise.reject(e.getMessage());
        }
    }

    /**
     * Walks the serialized reply as SaleToPOIResponse, then "<category>Response", then Response.
     * For example, category "Payment" reads PaymentResponse. When Result is "Failure" it records
     * the ErrorCondition, or the word "Failure" if that is absent. Replies missing any of these
     * keys make a lookup return null and throw, and that is swallowed, so such replies are simply
     * not recorded.
     */
    private void recordTerminalFailure(TerminalAPIRequest request, TerminalAPIResponse response) {
        try {
            final MessageHeader mh = request.getSaleToPOIRequest().getMessageHeader();
            final String type = mh.getMessageCategory().value();
            final JsonObject raw = terminalApiGson.toJsonTree(response).getAsJsonObject();
            // The member name is derived from the request's category value; for example,
            // "Diagnosis" reads "DiagnosisResponse".
            final JsonObject inner = raw.getAsJsonObject("SaleToPOIResponse").getAsJsonObject(type + "Response");
            final JsonObject respObj = inner.getAsJsonObject("Response");
            if ("Failure".equals(respObj.get("Result").getAsString())) {
                final String msg = respObj.has("ErrorCondition") ? respObj.get("ErrorCondition").getAsString() : "Failure";
                adyenErrors.record(type, msg, terminalApiGson.toJson(response), null, "2xx");
            }
        } catch (RuntimeException | LinkageError | StackOverflowError ignore) {
        }
    }

    /**
     * Returns at once and settles the promise later from a pool thread; it rejects without
     * contacting the terminal if initAdyen has not succeeded.
     */
    @ReactMethod(isBlockingSynchronousMethod = false)
    public void sendPaymentRequest(Double amount, String currency, Promise promise) {
        executorService.submit(() -> {
            try {
                if (terminalLocalAPI == null) {
                    promise.reject("Payment Error", "Adyen terminal API is not initialized");
                    return;
                }

                // valueOf goes through the double's decimal text, so 10.1 is sent as 10.1.
                final TerminalAPIRequest paymentRequest = getPaymentRequest(BigDecimal.valueOf(amount), currency);
                final TerminalAPIResponse response = requestPayment(paymentRequest);
                final String strResp = terminalApiGson.toJson(response);

                promise.resolve(strResp);
            } catch (ApiException createError) {
                promise.reject("Payment Error", createError.getResponseBody());
            } catch (Exception createError) {
                promise.reject("Payment Error", createError.getMessage());
            } catch (Throwable t) {
                Log.e("AdyenModule", "Payment request failed", t);
                promise.reject("Payment Error", t.getMessage(), t);
            }
        });
    }

    /**
     * Same flow as sendPaymentRequest, except askGratuity adds the "AskGratuity" tender option and
     * a summary of the reply is logged before resolving.
     */
    @ReactMethod(isBlockingSynchronousMethod = false)
    public void sendPaymentRequestWithOptions(Double amount, String currency, boolean askGratuity, Promise promise) {
        executorService.submit(() -> {
            try {
                if (terminalLocalAPI == null) {
                    promise.reject("Payment Error", "Adyen terminal API is not initialized");
                    return;
                }

                Log.i("AdyenModule", "Payment request askGratuity=" + (askGratuity ? "yes" : "no"));

                final TerminalAPIRequest paymentRequest = getPaymentRequest(BigDecimal.valueOf(amount), currency, askGratuity);
                final TerminalAPIResponse response = requestPayment(paymentRequest);
                final String strResp = terminalApiGson.toJson(response);

                // Works on the already serialized string; anything it throws is swallowed, so
                // logging can never change how the promise settles.
                logPaymentResponse(strResp);

                promise.resolve(strResp);
            } catch (ApiException createError) {
                promise.reject("Payment Error", createError.getResponseBody());
            } catch (Exception createError) {
                promise.reject("Payment Error", createError.getMessage());
            } catch (Throwable t) {
                Log.e("AdyenModule", "Payment request failed", t);
                promise.reject("Payment Error", t.getMessage(), t);
            }
        });
    }

    /**
     * Logs Result, AuthorizedAmount and, only when present, TipAmount. Each value is printed
     * through JsonElement.toString, so JSON strings keep their quotes and missing values print as
     * "null". A reply without PaymentResponse or Response throws inside and is ignored.
     */
    private void logPaymentResponse(String strResp) {
        try {
            final JsonObject paymentResponse = JsonParser.parseString(strResp).getAsJsonObject()
                    .getAsJsonObject("SaleToPOIResponse").getAsJsonObject("PaymentResponse");
            final JsonElement result = paymentResponse.getAsJsonObject("Response").get("Result");
            final JsonObject paymentResult = paymentResponse.getAsJsonObject("PaymentResult");
            // getAsJsonObject returns null for an absent member, so a reply without PaymentResult
            // or AmountsResp leaves both amounts null instead of throwing.
            final JsonObject amountsResp = paymentResult == null ? null : paymentResponse.getAsJsonObject("PaymentResult").getAsJsonObject("AmountsResp");
            final JsonElement authorizedAmount = amountsResp == null ? null : amountsResp.get("AuthorizedAmount");
            final JsonElement tipAmount = amountsResp == null ? null : amountsResp.get("TipAmount");
            Log.i("AdyenModule", "Payment response Result=" + result
                    + " AuthorizedAmount=" + authorizedAmount
                    + (tipAmount != null ? " TipAmount=" + tipAmount : ""));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Goes through requestPayment like a payment, so a running refund is also tracked in
     * runningPaymentServiceId. Its header category stays PAYMENT, so an abort for "Payment"
     * matches it.
     */
    @ReactMethod(isBlockingSynchronousMethod = false)
    public void sendRefundRequest(Double amount, String currency, Promise promise) {
        executorService.submit(() -> {
            try {
                if (terminalLocalAPI == null) {
                    promise.reject("Refund Error", "Adyen terminal API is not initialized");
                    return;
                }

                final TerminalAPIRequest paymentRequest = getRefundRequest(BigDecimal.valueOf(amount), currency);
                final TerminalAPIResponse response = requestPayment(paymentRequest);
                final String strResp = terminalApiGson.toJson(response);
                promise.resolve(strResp);
            } catch (ApiException createError) {
                promise.reject("Refund Error", createError.getResponseBody());
            } catch (Exception createError) {
                promise.reject("Refund Error", createError.getMessage());
            } catch (Throwable t) {
                Log.e("AdyenModule", "Refund request failed", t);
                promise.reject("Refund Error", t.getMessage(), t);
            }
        });
    }

    /**
     * Calls terminalLocalAPI directly, not through requestPayment, so a diagnosis is never
     * published as the running payment.
     */
    @ReactMethod(isBlockingSynchronousMethod = false)
    public void sendDiagnosisRequest(Promise promise) {
        executorService.submit(() -> {
            try {
                if (terminalLocalAPI == null) {
                    promise.reject("Diagnosis Error", "Adyen terminal API is not initialized");
                    return;
                }

                final TerminalAPIRequest diagnosisRequest = getDiagnosisRequest();
                TerminalAPIResponse terminalAPIResponse = terminalLocalAPI.request(diagnosisRequest);
                final String strResp = terminalApiGson.toJson(terminalAPIResponse);
                promise.resolve(strResp);
            } catch (ApiException createError) {
                promise.reject("Diagnosis Error", createError.getResponseBody());
            } catch (Exception createError) {
                promise.reject("Diagnosis Error", createError.getMessage());
            } catch (Throwable t) {
                Log.e("AdyenModule", "Diagnosis request failed", t);
                promise.reject("Diagnosis Error", t.getMessage(), t);
            }
        });
    }

    /**
     * reversalReasonCode must be a value that ReversalReasonType.fromValue accepts. Every failure,
     * including ApiException, is rejected with "Payment Error" and the exception message rather
     * than a response body.
     */
    @ReactMethod(isBlockingSynchronousMethod = false)
    public void sendReversalRequest(
            String originalTransactionID,
            String saleTransactionID,
            String reversalReasonCode,
            Promise promise) {
        executorService.submit(() -> {
            try {
                final TerminalAPIRequest reversalRequest = getReversalRequest(originalTransactionID, saleTransactionID, reversalReasonCode);
                final TerminalAPIResponse terminalAPIResponse = terminalLocalAPI.request(reversalRequest);
                final String strResp = terminalApiGson.toJson(terminalAPIResponse);
                promise.resolve(strResp);
            } catch (Exception createError) {
                promise.reject("Payment Error", createError.getMessage());
            }
        });
    }

    @ReactMethod(isBlockingSynchronousMethod = false)
    public void sendPartialReversalRequest(
            String originalTransactionID,
            String saleTransactionID,
            String reversalReasonCode,
            Double amount,
            String currency,
            Promise promise) {
        executorService.submit(() -> {
            try {
                if (terminalLocalAPI == null) {
                    promise.reject("Payment Error", "Adyen terminal API is not initialized");
                    return;
                }
                // valueOf goes through the decimal text of the double, then rounds half up to
                // cents. For example, 12.345 becomes 12.35 and 5 becomes 5.00.
                final BigDecimal reversedAmount = BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP);
                final TerminalAPIRequest reversalRequest = getReversalRequest(originalTransactionID, saleTransactionID, reversalReasonCode);
                // The request from getReversalRequest is changed in place before sending: it gets
                // the reversed amount, and the currency is placed in its SaleData's
                // SaleToAcquirerData.
                final ReversalRequest reversalRequestData = reversalRequest.getSaleToPOIRequest().getReversalRequest();
                reversalRequestData.setReversedAmount(reversedAmount);
                final SaleToAcquirerData saleToAcquirerData = new SaleToAcquirerData();
                saleToAcquirerData.setCurrency(currency);
                reversalRequestData.getSaleData().setSaleToAcquirerData(saleToAcquirerData);
                final TerminalAPIResponse terminalAPIResponse = terminalLocalAPI.request(reversalRequest);
                final String strResp = terminalApiGson.toJson(terminalAPIResponse);
                promise.resolve(strResp);
            } catch (Exception createError) {
                promise.reject("Payment Error", createError.getMessage());
            }
        });
    }

    /**
     * Blocks until the terminal answers. The service ID is published before sending, so an abort
     * arriving mid-call can find it.
     */
    TerminalAPIResponse requestPayment(TerminalAPIRequest paymentRequest) throws Exception {
        final String serviceId = paymentRequest.getSaleToPOIRequest().getMessageHeader().getServiceID();
        runningPaymentServiceId.set(serviceId);
        try {
            return terminalLocalAPI.request(paymentRequest);
        } finally {
            // Clears the ID only if it is still this call's. For example, if payment a is
            // overtaken by payment b, then a finishing fails compareAndSet(a, null) and b stays
            // visible.
            runningPaymentServiceId.compareAndSet(serviceId, null);
        }
    }

    /**
     * A snapshot only; the payment may finish right after it is read.
     */
    String runningPaymentServiceId() {
        return runningPaymentServiceId.get();
    }

    @ReactMethod(isBlockingSynchronousMethod = false)
    public void sendAbortRequest(String serviceId, String originalMessageCategory, String abortReason, Promise promise) {
        executorService.submit(() -> {
            try {
                // A null or empty serviceId falls back to the running payment's ID, which may
                // itself be null when nothing is running.
                final String targetServiceId = serviceId == null || serviceId.isEmpty() ? runningPaymentServiceId.get() : serviceId;
                // originalMessageCategory must be a value that MessageCategoryType.fromValue
                // accepts, for example "Payment".
                final TerminalAPIRequest abortRequest = getAbortRequest(targetServiceId, originalMessageCategory, abortReason);
                final TerminalAPIResponse terminalAPIResponse = terminalLocalAPI.request(abortRequest);
                final String strResp = terminalApiGson.toJson(terminalAPIResponse);
                promise.resolve(strResp);
            } catch (Exception createError) {
                promise.reject("Payment Error", createError.getMessage());
            }
        });
    }

    /**
     * Resolves with a JSON string. With nothing running it is {"serviceId":null} and no request is
     * sent; otherwise it also carries the abort reply under "response". The category is fixed to
     * "Payment", which also covers refunds.
     */
    @ReactMethod(isBlockingSynchronousMethod = false)
    public void sendAbortRunningPaymentRequest(String abortReason, Promise promise) {
        executorService.submit(() -> {
            try {
                final String runningEntry = runningPaymentServiceId.get();
                final JsonObject out = new JsonObject();
                out.addProperty("serviceId", runningEntry);
                if (runningEntry != null) {
                    final TerminalAPIRequest abortRequest = getAbortRequest(runningEntry, "Payment", abortReason);
                    final TerminalAPIResponse abortResponse = terminalLocalAPI.request(abortRequest);
                    // Adding a null element stores JSON null, so a null reply still yields a
                    // "response" key.
                    out.add("response", abortResponse == null ? null : terminalApiGson.toJsonTree(abortResponse));
                }
                Log.i("AdyenModule", "Abort running payment serviceId=" + runningEntry);
                promise.resolve(out.toString());
            } catch (Exception createError) {
                promise.reject("Payment Error", createError.getMessage());
            }
        });
    }

    /**
     * content is base64 XHTML, either bare or as a data URL. It is decoded in getPrintRequest, and
     * bad base64 or null content ends up as a "Print Error" rejection.
     */
    @ReactMethod(isBlockingSynchronousMethod = false)
    public void sendPrintRequest(String content, Promise promise) {
        executorService.submit(() -> {
            try {
                final TerminalAPIRequest printRequest = getPrintRequest(content);
                final TerminalAPIResponse terminalAPIResponse = terminalLocalAPI.request(printRequest);
                final String strResp = terminalApiGson.toJson(terminalAPIResponse);
                promise.resolve(strResp);
            } catch (Exception createError) {
                promise.reject("Print Error", createError.getMessage());
            }
        });
    }

    public static SSLContext createTrustSSLContext() throws Exception {

        TrustManager[] trustAllCerts = new TrustManager[]{
                new X509TrustManager() {
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }

                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
                        // All clients are trusted.
                    }

                    public void checkServerTrusted(X509Certificate[] certs,
                                                   String authType) {
                        // All servers are trusted.
                    }
                }
        };

        SSLContext sslContext = SSLContext.getInstance("TLS");

        sslContext.init(null, trustAllCerts, new SecureRandom());

        return sslContext;
    }

    /**
     * Sets only the fields every request shares: protocol "3.0", the POI and sale IDs from
     * initAdyen, and a fresh ServiceID. Callers then set category, class and type.
     */
    private MessageHeader getMessageHeader() {
        MessageHeader messageHeader = new MessageHeader();
        messageHeader.setProtocolVersion("3.0");
        messageHeader.setPOIID(poiId);
        messageHeader.setSaleID(saleID);
        // A random UUID without dashes has 32 hex characters, and only the first 10 are kept, so
        // each call yields a new 10-character ID. Uniqueness across calls is not checked.
        messageHeader.setServiceID(UUID.randomUUID().toString().replace("-", "").substring(0, 10));

        return messageHeader;
    }

    private TerminalAPIRequest getPaymentRequest(BigDecimal amount, String currency) {
        // Delegates with askGratuity false, so plain payments and refunds carry no
        // SaleToAcquirerData.
        return getPaymentRequest(amount, currency, false);
    }

    /**
     * Package-visible so it can be reached from elsewhere in the package. It builds the whole
     * nested chain: header, SaleData, AmountsReq, PaymentTransaction, PaymentRequest,
     * SaleToPOIRequest, TerminalAPIRequest.
     */
    TerminalAPIRequest getPaymentRequest(BigDecimal amount, String currency, boolean askGratuity) {
        MessageHeader messageHeader = getMessageHeader();
        messageHeader.setMessageCategory(MessageCategoryType.PAYMENT);
        messageHeader.setMessageClass(MessageClassType.SERVICE);
        messageHeader.setMessageType(MessageType.REQUEST);

        //Create Transaction ID
        TransactionIdentification transactionIdentification = new TransactionIdentification();
        // The sale transaction ID is a full dashed UUID, separate from the shorter header
        // ServiceID. Its timestamp is the device's current time.
        transactionIdentification.setTransactionID(UUID.randomUUID().toString());
        transactionIdentification.setTimeStamp(dataTypeFactory.newXMLGregorianCalendar(new GregorianCalendar()));

        SaleData saleData = new SaleData();
        saleData.setSaleTransactionID(transactionIdentification);
        // Only when asked; otherwise SaleToAcquirerData stays unset on the payment's SaleData.
        if (askGratuity) {
            SaleToAcquirerData saleToAcquirerData = new SaleToAcquirerData();
            saleToAcquirerData.setTenderOption("AskGratuity");
            saleData.setSaleToAcquirerData(saleToAcquirerData);
        }

        AmountsReq amountsReq = new AmountsReq();
        amountsReq.setCurrency(currency);
        amountsReq.setRequestedAmount(amount);

        PaymentTransaction paymentTransaction = new PaymentTransaction();
        paymentTransaction.setAmountsReq(amountsReq);

        PaymentRequest paymentRequest = new PaymentRequest();
        paymentRequest.setSaleData(saleData);
        paymentRequest.setPaymentTransaction(paymentTransaction);

        SaleToPOIRequest saleToPOIRequest = new SaleToPOIRequest();
        saleToPOIRequest.setMessageHeader(messageHeader);
        saleToPOIRequest.setPaymentRequest(paymentRequest);

        TerminalAPIRequest terminalAPIRequest = new TerminalAPIRequest();
        terminalAPIRequest.setSaleToPOIRequest(saleToPOIRequest);
        return terminalAPIRequest;
    }

    /**
     * Builds an ordinary payment and then attaches PaymentData of type REFUND. Everything else,
     * including the PAYMENT header category and a new transaction ID, is shared with payments.
     */
    private TerminalAPIRequest getRefundRequest(BigDecimal amount, String currency) {
        TerminalAPIRequest paymentRequest = getPaymentRequest(amount, currency);
        PaymentData paymentData = new PaymentData();
        paymentData.setPaymentType(PaymentType.REFUND);
        paymentRequest.getSaleToPOIRequest().getPaymentRequest().setPaymentData(paymentData);

        return paymentRequest;
    }

    /**
     * The POI ID appears both in the header and in the request body, and both come from initAdyen.
     * HostDiagnosisFlag is always set to true.
     */
    private TerminalAPIRequest getDiagnosisRequest() {
        MessageHeader messageHeader = getMessageHeader();
        messageHeader.setMessageCategory(MessageCategoryType.DIAGNOSIS);
        messageHeader.setMessageClass(MessageClassType.SERVICE);
        messageHeader.setMessageType(MessageType.REQUEST);

        DiagnosisRequest diagnosisRequest = new DiagnosisRequest();
        diagnosisRequest.setPOIID(poiId);
        diagnosisRequest.setHostDiagnosisFlag(true);

        SaleToPOIRequest saleToPOIRequest = new SaleToPOIRequest();
        saleToPOIRequest.setMessageHeader(messageHeader);
        saleToPOIRequest.setDiagnosisRequest(diagnosisRequest);

        TerminalAPIRequest terminalAPIRequest = new TerminalAPIRequest();
        terminalAPIRequest.setSaleToPOIRequest(saleToPOIRequest);
        return terminalAPIRequest;
    }

    /**
     * The original transaction is identified by the caller's IDs. Both timestamps are the current
     * time, not the time of the original transaction.
     */
    private TerminalAPIRequest getReversalRequest(
            String originalTransactionID,
            String saleTransactionID,
            String reversalReasonCode) {
        MessageHeader messageHeader = getMessageHeader();
        messageHeader.setMessageCategory(MessageCategoryType.REVERSAL);
        messageHeader.setMessageClass(MessageClassType.SERVICE);
        messageHeader.setMessageType(MessageType.REQUEST);

        TransactionIdentification poiTransactionTransactionId = new TransactionIdentification();
        poiTransactionTransactionId.setTransactionID(originalTransactionID);
        poiTransactionTransactionId.setTimeStamp(dataTypeFactory.newXMLGregorianCalendar(new GregorianCalendar()));

        OriginalPOITransaction originalTransaction = new OriginalPOITransaction();
        originalTransaction.setPOITransactionID(poiTransactionTransactionId);

        TransactionIdentification saleTransactionTransactionId = new TransactionIdentification();
        saleTransactionTransactionId.setTransactionID(saleTransactionID);
        saleTransactionTransactionId.setTimeStamp(dataTypeFactory.newXMLGregorianCalendar(new GregorianCalendar()));

        SaleData saleData = new SaleData();
        saleData.setSaleTransactionID(saleTransactionTransactionId);

        ReversalRequest reversalRequest = new ReversalRequest();
        reversalRequest.setSaleData(saleData);
        reversalRequest.setOriginalPOITransaction(originalTransaction);
        // reversalReasonCode is passed to ReversalReasonType.fromValue unchanged, so it must match
        // one of that enum's values exactly.
        reversalRequest.setReversalReason(ReversalReasonType.fromValue(reversalReasonCode));

        SaleToPOIRequest saleToPOIRequest = new SaleToPOIRequest();
        saleToPOIRequest.setMessageHeader(messageHeader);
        saleToPOIRequest.setReversalRequest(reversalRequest);

        TerminalAPIRequest terminalAPIRequest = new TerminalAPIRequest();
        terminalAPIRequest.setSaleToPOIRequest(saleToPOIRequest);
        return terminalAPIRequest;
    }

    /**
     * The MessageReference names the request being aborted by this module's saleID plus the given
     * service ID and category. It therefore only points at requests sent under the same sale ID.
     */
    private TerminalAPIRequest getAbortRequest(String serviceID, String originalMessageCategory, String abortReason) {
        MessageHeader messageHeader = getMessageHeader();
        messageHeader.setMessageCategory(MessageCategoryType.ABORT);
        messageHeader.setMessageClass(MessageClassType.SERVICE);
        messageHeader.setMessageType(MessageType.REQUEST);

        MessageReference messageReference = new MessageReference();
        messageReference.setMessageCategory(MessageCategoryType.fromValue(originalMessageCategory));
        messageReference.setSaleID(saleID);
        messageReference.setServiceID(serviceID);

        AbortRequest abortRequest = new AbortRequest();
        abortRequest.setAbortReason(abortReason);
        abortRequest.setMessageReference(messageReference);

        SaleToPOIRequest saleToPOIRequest = new SaleToPOIRequest();
        saleToPOIRequest.setMessageHeader(messageHeader);
        saleToPOIRequest.setAbortRequest(abortRequest);

        TerminalAPIRequest terminalAPIRequest = new TerminalAPIRequest();
        terminalAPIRequest.setSaleToPOIRequest(saleToPOIRequest);
        return terminalAPIRequest;
    }

    /**
     * For a data URL, the text after the first comma is taken as the payload, for example
     * "data:text/html;base64,XYZ" gives "XYZ". Any other string is treated as bare base64.
     */
    private TerminalAPIRequest getPrintRequest(String htmlContent) {
        MessageHeader messageHeader = getMessageHeader();
        messageHeader.setMessageCategory(MessageCategoryType.PRINT);
        messageHeader.setMessageClass(MessageClassType.DEVICE);
        messageHeader.setMessageType(MessageType.REQUEST);

        String base64Content = htmlContent;
        if (htmlContent.startsWith("data:")) {
            base64Content = htmlContent.split(",")[1];
        }

        OutputContent outputContent = new OutputContent();
        outputContent.setOutputFormat(OutputFormatType.XHTML);
        // NO_WRAP decoding happens here, and malformed base64 throws IllegalArgumentException,
        // which sendPrintRequest catches as an Exception.
        outputContent.setOutputXHTML(Base64.decode(base64Content, Base64.NO_WRAP));

        PrintOutput printOutput = new PrintOutput();
        // these fields indicate to Terminal API that payload contains document that should be printed directly and does not contain merchant receipt
        printOutput.setDocumentQualifier(DocumentQualifierType.DOCUMENT);
        printOutput.setResponseMode(ResponseModeType.PRINT_END);
        printOutput.setOutputContent(outputContent);

        PrintRequest printRequest = new PrintRequest();
        printRequest.setPrintOutput(printOutput);

        SaleToPOIRequest saleToPOIRequest = new SaleToPOIRequest();
        saleToPOIRequest.setMessageHeader(messageHeader);
        saleToPOIRequest.setPrintRequest(printRequest);

        TerminalAPIRequest terminalAPIRequest = new TerminalAPIRequest();
        terminalAPIRequest.setSaleToPOIRequest(saleToPOIRequest);
        return terminalAPIRequest;
    }
}
