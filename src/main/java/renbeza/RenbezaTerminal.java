/*
 * Bridges an Android app to a Renbeza payment client: initialize builds one Client from an
 * Integrator and TerminalClientOptions, and payTx, refundTx, cancel, status and dispose then work
 * through that stored client. Each transaction operation defines an anonymous transaction object
 * and hands it to the transaction manager's requestFor. In the request callback it sets options
 * and calls process. The outcome arrives later in onSuccess or onFailure, which build a JSONObject
 * or a string for the caller's callback. Every method other than initialize dereferences client
 * without a null check, so initialize must have succeeded first.
 */
package renbeza;

import android.content.Context;
import android.util.Log;

import com.alrivik.utils.Utils;
import com.belrilia.javaext.delegate.Action;

import io.renbeza.client.Capabilities;
import io.renbeza.client.Client;
import io.renbeza.client.ClientCompatibility;
import io.renbeza.client.ClientManager;
import io.renbeza.client.ClientOptions;
import io.renbeza.client.Descriptor;
import io.renbeza.client.Failure;
import io.renbeza.client.Logger;
import io.renbeza.client.Manager;
import io.renbeza.client.OutputUtil;
import io.renbeza.client.Request;
import io.renbeza.client.Renbeza;
import io.renbeza.client.RenbezaTarget;
import io.renbeza.client.Tier;
import io.renbeza.client.domain.Amount;
import io.renbeza.client.domain.DomainUtil;
import io.renbeza.client.domain.Integrator;
import io.renbeza.client.domain.Scheme;
import io.renbeza.client.domain.Tip;
import io.renbeza.client.domain.Transaction;
import io.renbeza.client.transaction.CancelTransaction;
import io.renbeza.client.transaction.PaymentTransaction;
import io.renbeza.client.transaction.RefundTransaction;
import io.renbeza.client.transaction.Tipping;
import io.renbeza.client.transaction.TransactionRequestOptions;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one Renbeza client per instance. Each operation reports its outcome through the callback
 * it is given, not through a return value.
 */
public class RenbezaTerminal {
    private final String TAG = "RenbezaTerminal";
    public static RenbezaTerminal instance;

    /**
     * Null until initialize succeeds, then kept for the life of the object; once it is set, later
     * initialize calls report success at once without building anything.
     */
    private Client client;
    /**
     * Client logger captured by initialize; payTx's onSuccess writes through this field, while
     * refundTx and cancel fetch their own local logger.
     */
    private Logger log;
    /**
     * Set by initialize and echoed back in each successful payment result under appId.
     */
    private String appId;
    /**
     * Android context kept from construction and handed to the client options when initialize
     * builds the client.
     */
    private Context context;

    public RenbezaTerminal(Context context) {
        this.context = context;
        Log.d(TAG, "RenbezaTerminal: Create Integrator");
    }

    /**
     * Builds the client at most once per instance and reports through the callback instead of
     * throwing: result is succeeded, or failed with the exception message under error. For
     * example, a second call after a success takes the early branch and reports succeeded without
     * using any of its arguments, so new credentials or a new target have no effect.
     */
    public void initialize(String id, int[] secret, String name, String appId, String env, RenbezaTarget target, Action._1<JSONObject> resultCallback) {
        try {
            if (client != null) {
                Log.d(TAG, "initialize: Client has been created. Skip");
                JSONObject result = new JSONObject();
                Utils.safePut(result, "result", "succeeded");
                resultCallback.$(result);
                return;
            }
            Log.d(TAG, "initialize");
            // appId is stored before the build, so it keeps the new value even if building the
            // client then throws.
            this.appId = appId;
            Integrator integrator = new Integrator.Builder()
                    .id(id, name)
                    .secret(secret)
                    .javaEnvironment(env, appId)
                    .target(target)
                    .build();
            Log.d(TAG, "RenbezaTerminal: Initialize ClientOptions with Context and Integrator");
            // The client takes its options from TerminalClientOptions, which reports FULL
            // compatibility.
            client = Renbeza.newClient(new TerminalClientOptions(context, integrator));
            log = client.getLog();
            JSONObject result = new JSONObject();
            Utils.safePut(result, "result", "succeeded");
            resultCallback.$(result);
        } catch (Exception e) {
            Log.e(TAG, "initialize: ", e);
            JSONObject result = new JSONObject();
            Utils.safePut(result, "result", "failed");
            Utils.safePut(result, "error", e.getMessage());
            resultCallback.$(result);
        }
    }

    /**
     * Starts a card payment of payAmount in EUR, with payAmount passed unchanged to Amount. The
     * method returns once the request is started; the callback fires later from onSuccess or
     * onFailure.
     */
    public void payTx(long payAmount, Action._1<JSONObject> resultCallback) {
        Log.d(TAG, "payTx");
        Amount amount = new Amount(payAmount, "EUR");
        Log.d(TAG, "payTx getting client manager");
        ClientManager clientManager = client.getClientManager();

        Log.d(TAG, "payTx getCapabilities");
        Capabilities capabilities = clientManager.getCapabilities();
        Log.d(TAG, "payTx capabilities.getDescriptor");
        Descriptor descriptor = capabilities != null ? capabilities.getDescriptor() : null;
        // Tipping support needs a descriptor reporting SDK 1.9.14 or later; with no capabilities
        // or no descriptor the flag is false. Here the flag goes only to the log.
        boolean tippingSupported = descriptor != null
                && descriptor.sdkVersionAtLeast(1, 9, 14);
        Log.d(TAG, "payTx: tippingSupported? " + tippingSupported);

        final Tipping t = Tipping.of("");

        Log.d(TAG, "payTx init payment transaction");
        // Captured so the anonymous transaction can read appId through the outer instance.
        RenbezaTerminal that = this;
        PaymentTransaction transaction = new PaymentTransaction() {

            @Override
            public Amount getAmount() {
                Log.d(TAG, "getAmount");
                return amount;
            }

            @Override
            public Tipping getTipping() {
                Log.d(TAG, "getTipping");
                return t;
            }

            @Override
            public boolean getEarlyResult() {
                Log.d(TAG, "getEarlyResult: ");
                return true;
            }

            @Override
            public void onSuccess(Request request, Transaction transaction) {
                Log.d(TAG, "payTx onSuccess -- getting basic info");
                JSONObject result = new JSONObject();

                Utils.safePut(result, "requestId", request.getId());
                Utils.safePut(result, "appId", that.appId);

                Utils.safePut(result, "storeId", transaction.getStoreId());
                Utils.safePut(result, "state", transaction.getState());
                Utils.safePut(result, "dateTime", Utils.toISOString(transaction.getDate()));
                Utils.safePut(result, "type", transaction.getType());
                Utils.safePut(result, "channel", "ANDROID");
                Utils.safePut(result, "amountValue", transaction.getAmount().getValue());
                Utils.safePut(result, "currencyCode", transaction.getAmount().getCurrency());

                Utils.safePut(result, "partialPan", transaction.getPartialPan());
                Utils.safePut(result, "batchNumber", transaction.getBatchNumber());
                Utils.safePut(result, "entity", transaction.getEntity());
                Utils.safePut(result, "posReferenceNumber", transaction.getPosReferenceNumber());
                Utils.safePut(result, "auditNumber", transaction.getAuditNumber());
                Utils.safePut(result, "terminalId", transaction.getTerminalId());
                Utils.safePut(result, "aid", transaction.getAid());
                Utils.safePut(result, "cardScheme", "");

                Utils.safePut(result, "responseCode", "");
                Utils.safePut(result, "responseMessage", "");
                Utils.safePut(result, "acquirerResponseCode", "");

                Utils.safePut(result, "loyaltyToken", transaction.getLoyaltyToken());
                Log.d(TAG, "onSuccess getting getCompatibility");
                // Compatibility and the split amounts go only to the client log, not into the
                // result.
                ClientCompatibility compatibility = request.options().getCompatibility();
                Log.d(TAG, "onSuccess getting getAmountWithoutTip");
                Amount amountWithoutTip = DomainUtil.getAmountWithoutTip(transaction);
                Amount amountTip = DomainUtil.getAmountTip(transaction);
                Amount amountSubtotal = DomainUtil.getAmountSubtotal(transaction);
                Amount amountAdded = DomainUtil.getAmountAdded(transaction);

                log.log("- Amount tip:         %s", amountTip);
                log.log("- Amount without tip: %s", amountWithoutTip);
                log.log("- Amount subtotal:    %s", amountSubtotal);
                log.log("- Amount added:       %s", amountAdded);
                log.log("- Amount final:       %s", transaction.getAmount());
                log.log("Processed payment %s tipping and %s compatibility: %s -> (%s, %s) = %s", "", compatibility, request, amountWithoutTip, amountTip, transaction);
                Log.d(TAG, "Processed payment %s tipping and %s compatibility");

                final Tip tip = transaction.getTip();

                // With a tip, tipAmounts holds the tip value and employee its reference. Without
                // one, tipAmounts is 0 and employee is absent, so readers should treat a missing
                // employee as no tip.
                if (tip != null) {
                    final long tipAmount = tip.getAmount().getValue();
                    final String employee = tip.getEmployeeReference();
                    Utils.safePut(result, "tipAmounts", tipAmount);
                    Utils.safePut(result, "employee", employee);
                    log.log("- Tip:                %s", tipAmount);
                    log.log("- Employee:           %s", employee);
                } else {
                    Utils.safePut(result, "tipAmounts", 0);
                }
                Log.d(TAG, "send resultCallback: " + result);
                resultCallback.$(result);
            }

            @Override
            public void onFailure(Manager<?> manager, Request request, Failure failure) {
                Log.d(TAG, "payTx onFailure");
                String errorMessage = "Failure: " + failure.getMessage();
                JSONObject result = new JSONObject();
                Utils.safePut(result, "error", errorMessage);
                resultCallback.$(result);
            }

        };
        Log.d(TAG, "payTx client.getTransactionManager().requestFor");
        // The request comes back through this callback. Options are set on it before process is
        // called so the request runs with them. The cast assumes a payment request carries
        // TransactionRequestOptions.
        client.getTransactionManager().requestFor(transaction, request -> {
            log.log("Got request id for payment: %s -> %s", request.getId(), transaction);
            TransactionRequestOptions options = (TransactionRequestOptions) request.options();
            Log.d(TAG, "payTx setReceipt");
            // Sets the receipt tier to LOCAL and the card-holder locale to German.
            options.setReceipt(Tier.LOCAL);
            Log.d(TAG, "payTx setCardHolderLocale");
            options.setCardHolderLocale(Locale.GERMAN);
            Log.d(TAG, "payTx request.process");
            request.process();
        });

    }

    /**
     * Refunds refundAmount in EUR against the payment identified by posRef, which
     * getPosReferenceNumber returns. getScheme returns null, so no card scheme is given. Like
     * payTx, it needs an initialized client and reports later through the callback.
     */
    public void refundTx(long refundAmount, String posRef, Action._1<JSONObject> resultCallback) {
        Log.d(TAG, "refundTx");
        // This local logger shadows the field, so the callbacks below use the logger fetched at
        // call time.
        Logger log = client.getLog();
        Amount amount = new Amount(refundAmount, "EUR");
        RefundTransaction transaction = new RefundTransaction() {
            @Override
            public Scheme getScheme() {
                return null;
            }

            @Override
            public Amount getAmount() {
                return amount;
            }

            @Override
            public String getPosReferenceNumber() {
                return posRef;
            }

            @Override
            public void onSuccess(Request request, Transaction transaction) {
                String ref = transaction.getPosReferenceNumber();
                ClientCompatibility compatibility = request.options().getCompatibility();
                // The log line differs by whether the processed transaction carries a POS
                // reference; both forms include the JSON of the transaction.
                if (ref == null) {
                    log.log("Processed refund with %s compatibility without pos reference number: %s -> %s", compatibility, request, OutputUtil.toJson(transaction));
                } else {
                    log.log("Processed refund with %s compatibility with pos reference number: %s -> %s = %s", compatibility, request, ref, OutputUtil.toJson(transaction));
                }
                // On success the callback receives an empty JSONObject; the refund details go only
                // to the log. So an empty object means success, and an error key means failure.
                JSONObject result = new JSONObject();
                resultCallback.$(result);
            }

            @Override
            public void onFailure(Manager<?> manager, Request request, Failure failure) {
                String errorMessage;
                // request is null when the failure came before a request id was obtained, so
                // compatibility is read only when a request exists. Without one, the message names
                // default compatibility.
                ClientCompatibility compatibility = request == null ? null : request.options().getCompatibility();

                // errorMessage keeps a %s placeholder: the logger fills it with failure, and the
                // JSON copy replaces it with String.valueOf(failure). For example, with no
                // request, error becomes Could not get request id for refund: followed by the
                // failure text.
                if (request == null)
                    errorMessage = "Could not get request id for refund: %s";
                else
                    errorMessage = "Could not process refund with " + (compatibility == null ? "default" : compatibility) + " compatibility: " + request + " -> %s";

                log.err(failure.asFailureException(request), errorMessage, failure);
                JSONObject result = new JSONObject();
                Utils.safePut(result, "error", errorMessage.replace("%s", String.valueOf(failure)));
                resultCallback.$(result);
            }

        };

        client.getTransactionManager().requestFor(transaction, req -> {
            log.log("Got request id for refund: %s -> %s", req.getId(), transaction);
            req.process();
        });
    }

    /**
     * Requests a cancellation through a CancelTransaction whose getRequestId returns null. It
     * reports the literal string Success or Failure rather than JSON; failure details go only to
     * the log.
     */
    public void cancel(Action._1<String> callback) {
        Log.d(TAG, "cancel");
        Logger log = client.getLog();
        CancelTransaction transaction = new CancelTransaction() {

			@Override
			public void onSuccess(Request request, Transaction transaction) {
				log.log("Processed cancellation: %s -> %s: %s", request, transaction.getStore(), transaction);
				callback.$("Success");
			}

			@Override
			public void onFailure(Manager<?> manager, Request request, Failure failure) {
				// Same null-request split as in refundTx, leaving a %s for the logger to fill with
				// the failure.
				String method = request == null ? "Could not get request id for cancellation: %s"
						: "Could not process cancellation: " + request + " -> %s";
				log.err(failure.asFailureException(request), method, failure);
				callback.$("Failure");
            }

            @Override
            public String getRequestId() {
                return null;
            }
        };

        client.getTransactionManager().requestFor(transaction, req -> {
            log.log("Got request id for cancellation: %s -> %s", req.getId(), transaction);
            req.process();
        });
    }

    /**
     * Builds a text summary from the client capabilities and passes it under status. With no
     * descriptor, the SDK line is left out and the basic-functionality line is used. Only a
     * SANDBOX target gives the sandbox line; a null target falls into the
     * production-or-not-connected line. JSONException from put is declared rather than caught,
     * unlike in initialize.
     */
    public void status(Action._1<JSONObject> resultCallback) throws JSONException {
        Log.d(TAG, "status");
        ClientManager clientManager = client.getClientManager();

        Descriptor descriptor = clientManager.getCapabilities() != null ? clientManager.getCapabilities().getDescriptor() : null;
        Capabilities capabilities = clientManager.getCapabilities();
        RenbezaTarget target = capabilities != null ? capabilities.getTarget() : null;


        StringBuilder result = new StringBuilder();
        if (descriptor != null) {
            result.append(descriptor.getSdk() + " " + descriptor.getSdkName() + " " + descriptor.getSdkVersion() + "\n");
        }
        // A descriptor of at least 1.8.0 selects the advanced line; for example, a descriptor at
        // 1.7.5 fails the check and gets the basic line.
        if (descriptor != null && descriptor.sdkVersionAtLeast(1, 8, 0)) {
            Log.d(TAG, "initialize: Renbeza SDK >= 1.8.0: Advanced features available");
            result.append("Renbeza SDK >= 1.8.0: Advanced features available\n");
        } else {
            Log.d(TAG, "initialize: Renbeza SDK < 1.8.0: Using basic functionality");
            result.append("Renbeza SDK < 1.8.0: Using basic functionality\n");
        }
        if (target == (RenbezaTarget.SANDBOX)) {
            Log.d(TAG, "initialize: Connected to Sandbox");
            result.append("Connected to Sandbox\n");
        } else {
            Log.d(TAG, "initialize: Connected to Production or not connected");
            result.append("Connected to Production or not connected\n");
        }
        JSONObject resultJson = new JSONObject();
        resultJson.put("status", result);
        resultCallback.$(resultJson);
    }

    /**
     * Requires an initialized client. client stays set afterwards, so initialize on this instance
     * keeps taking its early return.
     */
    public void dispose() {
        client.getClientManager().dispose();
    }

    /**
     * Options subclass that overrides only getCompatibility, returning FULL; payTx and refundTx
     * read this value back from the request options for logging.
     */
    private static class TerminalClientOptions extends ClientOptions {
        public TerminalClientOptions(Context context, Integrator integrator) {
            super(context, integrator);
        }

        @Override
        public ClientCompatibility getCompatibility() {
            return ClientCompatibility.FULL;
        }
    }
}
