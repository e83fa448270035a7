/*
 * Runs sale, refund, abort, status and last-ticket requests against an external terminal through
 * the MAPI library, and reports each outcome to the caller as a JSONObject passed to an Action._1
 * callback. Each public request stores its callback in the callbacks map under a fresh random id.
 * It then builds an ExternalTerminal from the connection fields, picks a dialect-specific
 * PaymentHandler and starts it with that id as context. The handler gets this object as its
 * DelegationFactory. The delegates created here receive terminal events, print receipts and lines
 * through resultFieldFormatter, answer prompts with fixed values, and finally look up, invoke and
 * remove the stored callback. Dialogs and bitmap printing need the static mainActivity to be set
 * first.
 */
package ccv;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import ccv.formatters.OutputFormatter;
import ccv.handlers.DelegationFactory;
import ccv.handlers.Flow;
import ccv.handlers.OpiChFlowHandler;
import ccv.handlers.OpiDeFlowHandler;
import ccv.handlers.OpiNlFlowHandler;
import ccv.handlers.PaymentHandler;
import ccv.utils.Utils;

import com.belrilia.javaext.delegate.Action;

import eu.elnerex.mapi.core.Callback;
import eu.elnerex.mapi.core.CashierInputCallback;
import eu.elnerex.mapi.core.DeliveryBoxCallback;
import eu.elnerex.mapi.core.InputCallback;
import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.Result;
import eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.api.response.result.ConfigData;
import eu.elnerex.mapi.core.api.response.result.TokenResult;
import eu.elnerex.mapi.core.machine.CustomerSignatureCallback;
import eu.elnerex.mapi.core.machine.InputCommandCallback;
import eu.elnerex.mapi.core.payment.CardReadDelegate;
import eu.elnerex.mapi.core.payment.CardReadResult;
import eu.elnerex.mapi.core.payment.CardReaderResult;
import eu.elnerex.mapi.core.payment.CardReaderStatusDelegate;
import eu.elnerex.mapi.core.payment.CashierInput;
import eu.elnerex.mapi.core.payment.DisplayTextRequest;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.MainTextRequest;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.payment.SignatureDelegate;
import eu.elnerex.mapi.core.payment.TextLine;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.LanguageCode;
import eu.elnerex.mapi.hardware.PaxService;
import eu.elnerex.mapi.hardware.implementations.printer.PrinterStatusListener;
import eu.elnerex.mapi.hardware.interfaces.printer.EPrinterStatus;

import hidden.org.apache.commons.lang3.StringUtils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the entry point for requests and as the DelegationFactory handed to every
 * handler, so all delegates share this object's callbacks map, formatter, and token and
 * approvalCode fields.
 */
public class CCVTerminal implements DelegationFactory {
    public static CCVTerminal instance;

    /**
     * Used for runOnUiThread, for building dialogs and as the printer context; it must be assigned
     * before a dialog is shown or printBmp is called, since each of those dereferences it.
     */
    public static Activity mainActivity;

    /**
     * Set by startFlow to the flow it was asked to run.
     */
    Flow activeFlow;
    // App configuration attributes
    String TAG = "AttendedActivity";
    /**
     * Dialect names that _terminalType compares with opiDialect; _createFlow compares the same
     * literal strings directly, so the two mappings agree only while these values match those
     * literals.
     */
    String OPI_DE = "OPI-DE";
    String OPI_NL = "OPI-NL";
    String OPI_CH = "OPI-CH";
    /**
     * Selects both the ExternalTerminal type and the handler class; any value other than OPI-DE or
     * OPI-CH falls through to the NL variant in both places.
     */
    private String opiDialect = "OPI-DE";

    /**
     * False makes _externalTerminal build a dual-socket terminal that also carries
     * compatibilityPort; true builds a single-socket one without it.
     */
    private boolean isSingleSocketSelected = false;
    /**
     * The default target is the loopback address on port 30002, so requests go to a service on
     * this same device.
     */
    private String hostname = "127.0.0.1";
    private Integer port = 30002;
    /**
     * Passed to the builder only in dual-socket mode.
     */
    private Integer compatibilityPort = 0;
    /**
     * Assigned once in the constructor; every delegate writes receipts, terminal lines and results
     * through it.
     */
    private OutputFormatter resultFieldFormatter = null;
    /**
     * Together with token, holds the most recent non-empty value from onPaymentSuccess; a later
     * result with an empty or null value leaves the previous one in place.
     */
    private String approvalCode = null;
    private String token = null;
    // toggle that controls what is returned to onDeliverGoodsOrServices.proceed(boolean) when a delivery box is opened
    private boolean deliveryBoxGoodsDelivered = true;

    /**
     * Pending caller callbacks keyed by the id from _genCallbackId. Request methods add entries,
     * and a delegate removes its entry in a finally block once it reports completion, so a later
     * event for the same id finds nothing and only logs. As a ConcurrentHashMap it can be written
     * by request code and read or cleared from delegate callbacks without extra locking.
     */
    private ConcurrentHashMap<String, Action._1<JSONObject>> callbacks;

    /**
     * Any dialect string that is neither OPI-DE nor OPI-CH, including OPI-NL or a misspelt value,
     * yields ATTENDED_OPI_NL.
     */
    private ExternalTerminal.TerminalType _terminalType() {
        ExternalTerminal.TerminalType type;
        if (opiDialect.equals(OPI_DE)) {
            type = ExternalTerminal.TerminalType.ATTENDED_OPI_DE;
        } else if (opiDialect.equals(OPI_CH)) {
            type = ExternalTerminal.TerminalType.ATTENDED_OPI_CH;
        } else {
            type = ExternalTerminal.TerminalType.ATTENDED_OPI_NL;
        }
        return type;
    }

    /**
     * Builds a new ExternalTerminal on every call from the current field values, so changes to
     * hostname, port, socket mode or dialect take effect on the next request. Both modes use the
     * same workstation id and English as the language; only dual socket sets compatibilityPort.
     */
    private ExternalTerminal _externalTerminal() {
        ExternalTerminal.TerminalType type = _terminalType();
        if (!isSingleSocketSelected) {
            // dual socket
            return ExternalTerminal.builder()
                    .ipAddress(hostname)
                    .port(port)
                    .compatibilityPort(compatibilityPort)
                    .socketMode(ExternalTerminal.SocketMode.DUAL_SOCKET)
                    .terminalType(type)
                    .workstationId("MAPI WORKSTATION")
                    .languageCode(LanguageCode.EN)
                    .build();
        } else {
            // single socket
            return ExternalTerminal.builder()
                    .ipAddress(hostname)
                    .port(port)
                    .socketMode(ExternalTerminal.SocketMode.SINGLE_SOCKET)
                    .terminalType(type)
                    .workstationId("MAPI WORKSTATION")
                    .languageCode(LanguageCode.EN)
                    .build();
        }
    }

    private void _log(String ctx, String message) {
        Log.i(ctx, message);
    }

    /**
     * Shared completion path for the card-reader, card-read and token delegates. Unlike the
     * payment delegates, it hands the caller the Utils.parseResult output directly, with no
     * status/result wrapper. The ctx must carry the id in the form _getCallbackId reads.
     */
    private void _finishFlow(String ctx, Result result) {
        Log.d(TAG, "_finishFlow");
        String cbId = _getCallbackId(ctx);
        Action._1<JSONObject> cb = callbacks.get(cbId);
        if (cb != null) {
            try {
                // If parsing throws, the catch sends Utils.createExceptionResult instead, so the
                // caller still gets an answer.
                cb.$(Utils.parseResult(result));
            } catch (Exception e) {
                cb.$(Utils.createExceptionResult(e));
            } finally {
                // Removal sits in finally so the entry goes whether the callback got a result or
                // an exception result.
                callbacks.remove(cbId);
            }
        } else {
            Log.d(TAG, "_finishFlow: not found ctx: " + ctx);
        }
    }

    /**
     * Failure counterpart of _finishFlow: the caller receives the parsed error.result() with no
     * FAILURE status field, so success and failure can only be told apart by the parsed content
     * itself.
     */
    private void _flowFailed(String ctx, eu.elnerex.mapi.core.api.response.result.Error error) {
        Log.d(TAG, "_flowFailed");
        String cbId = _getCallbackId(ctx);
        Action._1<JSONObject> cb = callbacks.get(cbId);
        if (cb != null) {
            try {
                JSONObject result = new JSONObject();
                cb.$(Utils.parseResult(error.result()));
            } catch (Exception e) {
                cb.$(Utils.createExceptionResult(e));
            } finally {
                callbacks.remove(cbId);
            }
        } else {
            Log.d(TAG, "_flowFailed: not found cb: " + ctx);
        }
    }

    /**
     * Sends formatter output to Logcat under the tag xx and drops null lines, then creates the
     * empty callback map; no terminal contact happens until a request method runs.
     */
    public CCVTerminal() {
        OutputFormatter.OutputAppender appender = s -> {
            if (s != null) {
                Log.i("xx", s);
            }
        };
        resultFieldFormatter = new OutputFormatter(appender);

        callbacks = new ConcurrentHashMap<>();

    }

    /**
     * Runs a flow without a caller callback: no entry is registered and the handler gets an empty
     * context, so nothing is reported back through the callbacks map. Only RETRIEVE_LAST_TICKET
     * starts a handler; any other Flow value just updates activeFlow.
     */
    public void startFlow(Flow flow) {
        Log.i(TAG, "Handling flow: " + flow);

        this.activeFlow = flow;
        // The handler is created before the switch, so it is also built for flows that start
        // nothing.
        var handler = _createFlow("");
        switch (flow) {
            case RETRIEVE_LAST_TICKET:
                handler.startRetrieveLastTicket(_externalTerminal());
                break;
        }
    }

    /**
     * Offered when a payment error carries ResultState.PRINT_LAST_TICKET. The dialog is built and
     * shown inside runOnUiThread because Android dialogs must be created on the UI thread, and
     * setCancelable(false) makes the user choose Yes or No. The title set on the AlertDialog after
     * create replaces the one set on the builder.
     */
    private void showReprintTicketDialog() {
        mainActivity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setMessage("Reprint Last Ticket")
                    .setTitle("Reprint Last Ticket")
                    .setCancelable(false)
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Yes requests the last ticket again through startFlow before
                                    // closing the dialog.
                                    startFlow(Flow.RETRIEVE_LAST_TICKET);
                                    dialog.cancel();
                                }
                            })
                    .setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

            AlertDialog alert = builder.create();
            alert.setTitle("Reprint Last Tickets");
            alert.show();
        });
    }

    /**
     * Informational dialog with one Ok button; like the reprint dialog it is built on the UI
     * thread, and setCancelable(false) stops the back button from dismissing it.
     */
    private void showSignatureIdentificationDialog(String message) {

        mainActivity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setMessage(message)
                    .setTitle(message)
                    .setCancelable(false)
                    .setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

            AlertDialog alert = builder.create();
            alert.setTitle("Signature and/or Identification");
            alert.show();
        });
    }

    /**
     * Chooses the handler class with the same fallback to NL as _terminalType, and passes this
     * object as the DelegationFactory together with ctx.
     */
    private PaymentHandler _createFlow(String ctx) {
        if (opiDialect.equals("OPI-DE")) {
            return new OpiDeFlowHandler(this, ctx);
        } else if (opiDialect.equals("OPI-CH")) {
            return new OpiChFlowHandler(this, ctx);
        }
        return new OpiNlFlowHandler(this, ctx);
    }

    /**
     * Each id is the decimal text of a random double, such as "0.7312..."; if a value repeats, put
     * replaces the earlier caller's callback.
     */
    private String _genCallbackId() {
        return "" + Math.random();
    }

    /**
     * ctx must contain at least one ':'. The id is the text between the first ':' and the next one
     * (or the end), e.g. "pay:0.42" gives "0.42", and startFlow's "desc:" gives "", which names no
     * callback. Without a ':', index 1 does not exist and this throws ArrayIndexOutOfBoundsException.
     */
    private String _getCallbackId(String tag) {
        return tag.split(":", -1)[1];
    }

    /**
     * The callback is registered before the handler starts, so the entry already exists when any
     * delegate looks it up.
     */
    public void payment(double amount, String currency, Action._1<JSONObject> cb) {
        Log.d(TAG, String.format("payment: %f, %s", amount, currency));
        String cbId = _genCallbackId();
        callbacks.put(cbId, cb);

        // The amount goes through Double.toString, so 12.5 becomes "12.5", which Utils.money pairs
        // with the currency code.
        var payment = Payment.builder()
                .type(Payment.Type.SALE)
                .amount(Utils.money(Double.toString(amount), currency))
                .build();

        var t = _externalTerminal();
        var flow = _createFlow(cbId);
        flow.startPayment(t, payment);
    }

    /**
     * Follows the same order as payment, but startRefund receives the type and money value
     * directly instead of a built Payment, with null as its last argument.
     */
    public void refund(double amount, String currency, Action._1<JSONObject> cb) {
        Log.i(TAG, "refund");
        String cbId = _genCallbackId();
        callbacks.put(cbId, cb);

        var t = _externalTerminal();
        var flow = _createFlow(cbId);
        flow.startRefund(t, Payment.Type.REFUND, Utils.money(Double.toString(amount), currency), null);
    }

    /**
     * Starts an abort through a fresh handler under its own new id, so the abort's outcome reaches
     * cb, not the callback of the request being aborted.
     */
    public void cancel(Action._1<JSONObject> cb) {
        Log.i(TAG, "cancel");
        String cbId = _genCallbackId();
        callbacks.put(cbId, cb);

        var t = _externalTerminal();
        var flow = _createFlow(cbId);
        flow.startAbort(t);
    }

    /**
     * Registers cb and asks the terminal for its status through a fresh handler.
     */
    public void status(Action._1<JSONObject> cb) {
        Log.i(TAG, "status");
        String cbId = _genCallbackId();
        callbacks.put(cbId, cb);

        var t = _externalTerminal();
        var flow = _createFlow(cbId);
        flow.startStatus(t);
    }

    /**
     * Prints locally through PaxService, not through the terminal, and bypasses the callbacks map.
     * The listener calls cb directly with {"status":"ok"}, {"status":"failed","reason":printer
     * status} or {"status":"error","reason":MAPI error description}.
     */
    public void printBmp(Bitmap bitmap, Action._1<JSONObject> cb) {
        Log.i(TAG, "printBmp");
        var paxService = new PaxService();
        paxService.printBitmap(bitmap, new PrinterStatusListener() {
            public void onSuccess(EPrinterStatus status) {
                JSONObject result = new JSONObject();
                com.alrivik.utils.Utils.safePut(result, "status", "ok");
                cb.$(result);
            }

            public void onFailed(EPrinterStatus status) {
                JSONObject result = new JSONObject();
                com.alrivik.utils.Utils.safePut(result, "status", "failed");
                com.alrivik.utils.Utils.safePut(result, "reason", status.toString());
                cb.$(result);
            }

            public void onError(eu.elnerex.mapi.core.api.response.result.Error error) {
                JSONObject result = new JSONObject();
                com.alrivik.utils.Utils.safePut(result, "status", "error");
                com.alrivik.utils.Utils.safePut(result, "reason", error.mapiError().description());
                cb.$(result);
            }
        }, mainActivity.getBaseContext());
    }

    // delegate

    @Override
    public PaymentDelegate createPaymentDelegate(final String ctx) {
        // Payment delegate bound to one request's ctx. Every method closes over ctx, so logs and
        // the final callback lookup refer to the same request. Prompts from the terminal are
        // answered with fixed values instead of being shown to a user.
        return new PaymentDelegate() {

            @Override
            public void showTerminalOutputLines(List<TextLine> data) {
                for (var l : data) {
                    _log(ctx, String.format("[ %s ]: Terminal output: %s", ctx, l));
                }
                resultFieldFormatter.printTicketLines(data);
            }

            @Override
            public void printMerchantReceiptAndSignature(PaymentReceipt data) {
                _log(ctx, "[ " + ctx + " ] : Print merchant receipt and signature");
                resultFieldFormatter.printTicket(data.plainTextLines());
            }

            @Override
            public void eReceipt(EReceiptRequest data) {
                _log(ctx, "[ " + ctx + " ] : Print eReceipt");
                // eReceipt requests are only logged, not passed to the formatter.
                _log(ctx, String.format(data.toString()));
            }

            @Override
            public void printCustomerReceiptAndSignature(PaymentReceipt data) {
                _log(ctx, "[ " + ctx + " ] : Print customer receipt and signature");
                resultFieldFormatter.printTicket(data.plainTextLines());
            }

            @Override
            public void printDccOffer(PaymentReceipt data) {
                _log(ctx, "[ " + ctx + " ] : Print DCC Offer");
                resultFieldFormatter.printTicket(data.plainTextLines());
            }

            // Stores token and approvalCode before answering the caller, so those fields already
            // hold this payment's values when the callback runs. The caller gets
            // {"status":"SUCCESS","result":...} built by Utils.parsePaymentResult; a JSONException
            // replaces that with Utils.createExceptionResult, and the entry is removed either way.
            @Override
            public void onPaymentSuccess(PaymentResult result) {
                _log(ctx, "[ " + ctx + " ]" + ": success");
                Log.d(TAG, "onPaymentSuccess: " + result.toString());

                resultFieldFormatter.printResult(result);
                if (StringUtils.isNotEmpty(result.token())) {
                    token = result.token();
                }
                if (StringUtils.isNotEmpty(result.approvalCode())) {
                    approvalCode = result.approvalCode();
                }

                String cbId = _getCallbackId(ctx);
                Action._1<JSONObject> cb = callbacks.get(cbId);
                if (cb != null) {
                    try {
                        var success = new JSONObject();
                        success.put("status", "SUCCESS");
                        success.put("result", Utils.parsePaymentResult(result));
                        cb.$(success);
                    } catch (JSONException e) {
                        cb.$(Utils.createExceptionResult(e));
                    } finally {
                        callbacks.remove(cbId);
                    }
                } else {
                    Log.d(TAG, "_finishFlow: not found ctx: " + ctx);
                }
            }

            // Prints the error code and result text only when a result is present, then answers
            // the caller with {"status":"FAILURE","failureReason":MAPI description,"result":...}.
            // The reprint check runs after the entry is removed, so a Yes in that dialog starts a
            // separate flow that does not report to this caller.
            @Override
            public void onError(eu.elnerex.mapi.core.api.response.result.Error data) {
                _log(ctx, "[ " + ctx + " ]: " + data.mapiError().description());
                if (data.result() != null) {
                    _log(ctx, "[ " + ctx + " ]: Error code: " + data.result().errorCode());
                    resultFieldFormatter.print("ErrorCode: " + data.result().errorCode());
                    resultFieldFormatter.print("ErrorResult: " + data.result().toString());
                }
                resultFieldFormatter.printResult(data.result());

                String cbId = _getCallbackId(ctx);
                Action._1<JSONObject> cb = callbacks.get(cbId);
                if (cb != null) {
                    try {
                        var failure = new JSONObject();
                        failure.put("status", "FAILURE");
                        failure.put("failureReason", data.mapiError().description());
                        failure.put("result", Utils.parseResult(data.result()));
                        cb.$(failure);
                    } catch (JSONException e) {
                        cb.$(Utils.createExceptionResult(e));
                    } finally {
                        callbacks.remove(cbId);
                    }
                } else {
                    Log.d(TAG, "_flowFailed: not found ctx: " + ctx);
                }

                // The terminal asked for the last ticket to be printed, so the user is offered a
                // reprint.
                if (data.result() != null) {
                    if (data.result().resultState().equals(ResultState.PRINT_LAST_TICKET)) {
                        showReprintTicketDialog();
                    }
                }
            }

            // Hands back a fixed 100-byte array as the signature without asking the customer.
            @Override
            public void drawCustomerSignature(CustomerSignatureCallback data) {
                _log(ctx, "[ " + ctx + " ]: Draw customer signature");
                // placeholder signature data
                data.signature(new byte[100]);
            }

            @Override
            public void askCustomerSignature(SignatureDelegate.SignatureAsked data) {
                _log(ctx, "[ " + ctx + " ]: Ask Customer Signature");
                data.signatureAsked();
            }

            @Override
            public void inputCommand(List<String> params, String delay, int command, InputCommandCallback callback) {
                System.out.println(delay);
            }

            // Answers cashier prompts with fixed values chosen by command name: GetChar gets the
            // text "test merchant reference", GetConfirmation gets true and GetDecimals gets 25.
            // Any other command throws IllegalStateException before passInput, so the terminal
            // receives no answer for it.
            @Override
            public void askCashierInput(CashierInput input, InputCallback callback) {
                CashierInputCallback cashierInputCallback = null;

                switch (input.commandRequest().command()) {
                    case "GetChar":
                        cashierInputCallback = CashierInputCallback.builder().charCommand("test merchant reference").build();
                        break;
                    case "GetConfirmation":
                        cashierInputCallback = CashierInputCallback
                                .builder()
                                .booleanCommand(true)
                                .build();
                        break;
                    case "GetDecimals":
                        cashierInputCallback = CashierInputCallback.builder()
                                .numberCommand(25)
                                .build();
                        break;
                    default:
                        throw new IllegalStateException("Unexpected value: " + input.commandRequest().command());
                }

                callback.passInput(cashierInputCallback);
            }


            @Override
            public void printJournalReceipt(PaymentReceipt data) {
                _log(ctx, "[ " + ctx + " ]: Print journal receipt ");
                resultFieldFormatter.printTicket(data.plainTextLines());
            }

            @Override
            public void storeEJournal(String data) {
                _log(ctx, "[ " + ctx + " ]: Store E-journal " + data);
            }

            // Identification and both signature checks are confirmed at once with proceed(), with
            // no prompt to the user.
            @Override
            public void askCustomerIdentification(Callback callback) {
                _log(ctx, "[ " + ctx + " ]: Ask customer identification");
                callback.proceed();
            }

            @Override
            public void askCustomerSignature(Callback callback) {
                _log(ctx, "[ " + ctx + " ]: Ask customer signature");
                callback.proceed();
            }

            @Override
            public void askMerchantSignature(Callback callback) {
                _log(ctx, "[ " + ctx + " ]: Ask merchant signature");
                callback.proceed();
            }

            // Main text and sub text are independent and either may be null; each one present is
            // logged on its own.
            @Override
            public void showOnCustomerDisplay(MainTextRequest mainTextRequest, DisplayTextRequest subTextRequest) {
                System.out.println("customerDisplay");
                if (mainTextRequest != null) {
                    _log(ctx, String.format("[ %s ]: Customer Display MainText: %s", ctx, mainTextRequest.text()));
                }
                if (subTextRequest != null) {
                    _log(ctx, String.format("[ %s ]: Customer Display SubText: %s", ctx, subTextRequest.text()));
                }
            }

            // Reports the deliveryBoxGoodsDelivered toggle, true by default, as the delivery
            // outcome.
            @Override
            public void onDeliverGoodsOrServices(DeliveryBoxCallback callback) {
                callback.proceed(deliveryBoxGoodsDelivered);
            }

        };
    }


    @Override
    public TerminalDelegate createPaymentAdministrationDelegate(final String ctx) {
        // Delegate for administration results; its success and error paths answer the caller with
        // the same SUCCESS and FAILURE shapes as the payment delegate, but with Utils.parseResult
        // for the result.
        return new TerminalDelegate() {
            @Override
            public void printJournalReceipt(PaymentReceipt data) {
                _log(ctx, "[ " + ctx + " ]: Journal receipt");
                resultFieldFormatter.printTicket(data.plainTextLines());
            }

            @Override
            public void storeEJournal(String data) {
                _log(ctx, "[ " + ctx + " ]: Store e-journal" + data);
            }

            @Override
            public void askCashierInput(CashierInput input, InputCallback callback) {

            }

            @Override
            public void showTerminalOutputLines(List<TextLine> data) {
                for (var l : data) {
                    _log(ctx, String.format("[ %s ]: Terminal output: %s", ctx, l));
                }
                resultFieldFormatter.printTicketLines(data);
            }

            @Override
            public void inputCommand(List<String> params, String delay, int command, InputCommandCallback callback) {

            }

            @Override
            public void configData(ConfigData data) {
                _log(ctx, "[ " + ctx + " ]: config data: " + data);
            }

            // A JSONException here is rethrown as a RuntimeException instead of becoming an
            // exception result, so the caller gets no callback in that case; the finally block
            // still removes the entry.
            @Override
            public void onPaymentAdministrationSuccess(PaymentAdministrationResult result) {
                _log(ctx, "[ " + ctx + " ]: success");
                resultFieldFormatter.printResult(result);
                var cb = callbacks.get(_getCallbackId(ctx));
                if (cb != null) {
                    Log.d(TAG, "onPaymentAdministrationSuccess: " + result.toString());
                    try {
                        var success = new JSONObject();
                        success.put("status", "SUCCESS");
                        success.put("result", Utils.parseResult(result));
                        cb.$(success);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    } finally {
                        callbacks.remove(_getCallbackId(ctx));
                    }
                } else {
                    Log.d(TAG, "_finishFlow: not found ctx: " + ctx);
                }
            }

            // Follows the payment delegate's FAILURE shape, except that a JSONException propagates
            // as a RuntimeException and no reprint dialog is offered.
            @Override
            public void onError(eu.elnerex.mapi.core.api.response.result.Error data) {
                _log(ctx, "[ " + ctx + " ]: error: " + data.mapiError().description());
                resultFieldFormatter.printResult(data.result());

                var cb = callbacks.get(_getCallbackId(ctx));
                if (cb != null) {
                    try {
                        var failure = new JSONObject();
                        failure.put("status", "FAILURE");
                        failure.put("failureReason", data.mapiError().description());
                        failure.put("result", Utils.parseResult(data.result()));
                        cb.$(failure);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    } finally {
                        callbacks.remove(_getCallbackId(ctx));
                    }
                } else {
                    Log.d(TAG, "_flowFailed: not found ctx: " + ctx);
                }
            }

            @Override
            public void printMerchantReceiptAndSignature(PaymentReceipt data) {
                _log(ctx, "[ " + ctx + " ]: Print Merchant Receipt");
                resultFieldFormatter.printTicket(data.plainTextLines());
            }

            // Prints the logo bitmap and name, then the barcode type, number and bitmap, each only
            // when present, then the text lines; the merchant copy above prints the text lines
            // only.
            @Override
            public void printCustomerReceiptAndSignature(PaymentReceipt data) {
                _log(ctx, "[ " + ctx + " ]: Print Customer Receipt");
                if (data.getLogo() != null) {
                    resultFieldFormatter.print(data.getLogo().getBitmap());
                    resultFieldFormatter.print(data.getLogo().getName());
                }
                if (data.getBarcode() != null) {
                    resultFieldFormatter.print(data.getBarcode().type());
                    resultFieldFormatter.print(data.getBarcode().nr());
                    resultFieldFormatter.print(data.getBarcode().bitmap());
                }
                resultFieldFormatter.printTicket(data.plainTextLines());
            }
        };
    }

    @Override
    public CardReaderStatusDelegate createCardReaderStatusDelegate(final String ctx) {


        // Card reader status results end through _finishFlow and _flowFailed, so the caller
        // receives the bare parsed result with no status field.
        return new CardReaderStatusDelegate() {
            @Override
            public void onError(eu.elnerex.mapi.core.api.response.result.Error result) {
                _log(ctx, "[ " + ctx + " ]: error: " + result);
                _flowFailed(ctx, result);
            }

            @Override
            public void onSuccess(CardReaderResult result) {
                _log(ctx, "[ " + ctx + " ]: success: " + result);
                _finishFlow(ctx, result);
            }
        };
    }


    @Override
    public CardReadDelegate createCardReadDelegate(final String ctx) {
        // Card-read outcomes also end through the shared helpers; onFailure has only a
        // ResultState, so it wraps MAPIError.CARD_READ_FAILED in an Error to reuse _flowFailed.
        return new CardReadDelegate() {
            @Override
            public void onFailure(ResultState result) {
                _log(ctx, "Card Read failure: " + result);
                resultFieldFormatter.printResultState(result);
                _flowFailed(ctx, new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.CARD_READ_FAILED));
            }

            @Override
            public void onSuccess(CardReadResult result) {
                _log(ctx, "Success: " + result);
                resultFieldFormatter.print(result.toString());
                _finishFlow(ctx, result);
            }

            @Override
            public void onError(eu.elnerex.mapi.core.api.response.result.Error result) {
                _log(ctx, "Card Read Error: " + result);
                resultFieldFormatter.printError(result.mapiError());
                _flowFailed(ctx, result);
            }

            // Terminal lines here are only logged; unlike in the payment delegate, they are not
            // sent to the formatter.
            @Override
            public void showTerminalOutputLines(List<TextLine> data) {
                _log(ctx, "showTerminalOutputLines: " + data);
            }
        };
    }

    @Override
    public TokenDelegate createTokenDelegate(final String ctx) {

        // cardUID only prints the value it receives; the request ends in onTokenSuccess or
        // onError, which answer the caller through _finishFlow or _flowFailed.
        return new TokenDelegate() {
            @Override
            public void cardUID(String s) {
                resultFieldFormatter.print("CardUUID: " + s);
            }

            @Override
            public void onTokenSuccess(TokenResult result) {
                resultFieldFormatter.print(result.toString());
                _finishFlow(ctx, result);
            }

            @Override
            public void onError(eu.elnerex.mapi.core.api.response.result.Error result) {
                _log(ctx, "[TokenService] OnTokenError " + result.toString());
                _flowFailed(ctx, result);
            }
        };
    }
}
