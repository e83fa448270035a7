/*
 * Converts payment-terminal response objects into org.json trees and builds Money values from
 * decimal strings. parseResult is the hub: it copies the scalar fields of a Result and hands each
 * nested object or list to a matching helper, and parsePaymentResult adds payment-specific keys to
 * that same object. Every parse helper checks for null first and returns null, so a missing
 * sub-object becomes a null value in its parent instead of an exception. Each helper for a list of
 * objects loops and calls the single-item helper once per element, so the array keeps the source
 * order. createExceptionResult builds a separate failure-shaped object from a Throwable.
 */
package ccv.utils;

import eu.elnerex.mapi.core.PaymentAuthenticationDetails;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.Result;
import eu.elnerex.mapi.core.TransactionDeclineInformation;
import eu.elnerex.mapi.core.api.PasswordCheck;
import eu.elnerex.mapi.core.api.PasswordLevel;
import eu.elnerex.mapi.core.api.response.TerminalTransactions;
import eu.elnerex.mapi.core.api.response.TransactionOverview;
import eu.elnerex.mapi.core.api.response.result.ElmeVersionInfo;
import eu.elnerex.mapi.core.api.response.result.OpenPreAuthorisation;
import eu.elnerex.mapi.core.api.response.result.ReconciliationCardCircuitTotal;
import eu.elnerex.mapi.core.api.response.result.ReconciliationResponse;
import eu.elnerex.mapi.core.api.response.result.TerminalConfiguration;
import eu.elnerex.mapi.core.api.response.result.TrackingToken;
import eu.elnerex.mapi.core.payment.CardCircuits;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.PaymentCard;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.payment.preAuthorisation.PreAuthReferenceRequest;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Currency;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Builds a Money whose scale matches the currency's minor units, so amounts compare and print
     * consistently. Currency.getInstance rejects an unknown ISO code with
     * IllegalArgumentException, and the BigDecimal constructor rejects a non-numeric string with
     * NumberFormatException; both propagate to the caller. Example: ("12.345", "EUR") uses 2
     * fraction digits and rounds HALF_UP to 12.35, while ("10", "JPY") uses 0 digits and stays 10.
     */
    public static Money money(String value, String currencyCode) {
        Currency currency = Currency.getInstance(currencyCode);

        // Set the scale of the amount equal to the default fraction digits of the currency
        BigDecimal amount = new BigDecimal(value).setScale(currency.getDefaultFractionDigits(), RoundingMode.HALF_UP);

        // Create the Money object with the given value and currency code
        return new Money(amount, currency);
    }

    /**
     * Produces {status: "FAILURE", failureReason: <simple class name>, result: {errorText:
     * <message>}}. For new IllegalStateException("busy") that gives failureReason
     * "IllegalStateException" and errorText "busy". With org.json, a null message means errorText
     * is omitted from the inner object, not written as JSON null. Any exception while filling the
     * object is caught, so the method does not throw and returns whatever was filled in.
     */
    public static JSONObject createExceptionResult(Throwable exception) {
        JSONObject rslt = new JSONObject();
        try {
            rslt.put("status", "FAILURE");
            rslt.put("failureReason", exception.getClass().getSimpleName());
            JSONObject data = new JSONObject();
            data.put("errorText", exception.getMessage());
            rslt.put("result", data);
        } catch (Exception e) {

        }
        return rslt;
    }


    /**
     * Maps one per-circuit summary row, nesting its amount through parseAmount as a {value,
     * currency} object. The other three values go in exactly as the accessors return them.
     */
    public static JSONObject parseTerminalTransactions(TerminalTransactions terminalTransactions) throws JSONException {
        if (terminalTransactions == null) {
            return null;
        }
        JSONObject rslt = new JSONObject();
        rslt.put("cardCircuit", terminalTransactions.cardCircuit());
        rslt.put("numberOfPayments", terminalTransactions.numberOfPayments());
        rslt.put("acquirer", terminalTransactions.acquirer());
        rslt.put("amount", parseAmount(terminalTransactions.amount()));
        return rslt;
    }

    /**
     * Preserves the input order. Each element goes through parseTerminalTransactions, so a null
     * element produces a null entry rather than an exception.
     */
    public static JSONArray parseListTerminalTransactions(List<TerminalTransactions> terminalTransactionsList) throws JSONException {
        if (terminalTransactionsList == null) {
            return null;
        }
        JSONArray rslt = new JSONArray();
        for (TerminalTransactions terminalTransactions : terminalTransactionsList) {
            rslt.put(parseTerminalTransactions(terminalTransactions));
        }
        return rslt;
    }

    /**
     * dateOfShift and the two transaction dates are stored as the accessors return them. Only the
     * terminalTransactions list is converted, via parseListTerminalTransactions, which gives an
     * array of objects or null.
     */
    public static JSONObject parseTransactionOverview(TransactionOverview transactionOverview) throws JSONException {
        if (transactionOverview == null) {
            return null;
        }
        JSONObject rslt = new JSONObject();
        rslt.put("dateOfShift", transactionOverview.dateOfShift());
        rslt.put("shiftNumber", transactionOverview.shiftNumber());
        rslt.put("status", transactionOverview.status());
        rslt.put("clerkID", transactionOverview.clerkID());
        rslt.put("firstTransactionDate", transactionOverview.firstTransactionDate());
        rslt.put("lastTransactionDate", transactionOverview.lastTransactionDate());
        rslt.put("terminalTransactions", parseListTerminalTransactions(transactionOverview.terminalTransactions()));
        return rslt;
    }

    /**
     * Flat copy of ten terminal identity and reader/printer status fields. No value is converted
     * or checked, so the JSON mirrors the configuration object one field per key.
     */
    public static JSONObject parseTerminalConfiguration(TerminalConfiguration configuration) throws JSONException {
        if (configuration == null) { return null; }
        JSONObject rslt = new JSONObject();
        rslt.put("hardware", configuration.hardware());
        rslt.put("serialNumber", configuration.serialNumber());
        rslt.put("configurationName", configuration.configurationName());
        rslt.put("configurationVersion", configuration.configurationVersion());
        rslt.put("terminalState", configuration.terminalState());
        rslt.put("terminalAction", configuration.terminalAction());
        rslt.put("iccReaderStatus", configuration.iccReaderStatus());
        rslt.put("magstripeReaderStatus", configuration.magstripeReaderStatus());
        rslt.put("ctlsReaderStatus", configuration.ctlsReaderStatus());
        rslt.put("localPrinterStatus", configuration.localPrinterStatus());
        return rslt;
    }

    /**
     * Builds the array straight from the collection, with no per-element mapping, since the items
     * are plain strings.
     */
    public static JSONArray parseOamServerApplications(List<String> oamServerApplications) {
        if (oamServerApplications == null) {
            return null;
        }
        return new JSONArray(oamServerApplications);
    }

    /**
     * Copies the display name, module and circuit identifier of one supported card circuit. Used
     * per element by parseCardCircuits.
     */
    public static JSONObject parseCardCircuit(CardCircuits cardCircuit) throws JSONException {
        if (cardCircuit == null) {
            return null;
        }
        JSONObject rslt = new JSONObject();
        rslt.put("displayName", cardCircuit.getDisplayName());
        rslt.put("module", cardCircuit.getModule());
        rslt.put("cardCircuit", cardCircuit.getCardCircuit());
        return rslt;
    }

    /**
     * Keeps the order of the input list. A null element yields a null entry through
     * parseCardCircuit.
     */
    public static JSONArray parseCardCircuits(List<CardCircuits> cardCircuits) throws JSONException {
        if (cardCircuits == null) {
            return null;
        }
        JSONArray rslt = new JSONArray();
        for (CardCircuits cardCircuit : cardCircuits) {
            rslt.put(parseCardCircuit(cardCircuit));
        }
        return rslt;
    }

    /**
     * Like parseOamServerApplications, this passes the list to the JSONArray constructor with no
     * mapping of its own. How each RequestType appears in the output therefore depends on how
     * org.json wraps that type.
     */
    public static JSONArray parseRequestTypes(List<RequestType> requestTypes) {
        if (requestTypes == null) {
            return null;
        }
        return new JSONArray(requestTypes);
    }

    /**
     * Mixes record-style accessors (amount, cardCircuit) with bean getters (getPaymentType,
     * getNumberPayments) on the same object. The amount is nested through parseAmount.
     */
    public static JSONObject parseReconciliationCardCircuitTotal(ReconciliationCardCircuitTotal reconciliationCardCircuitTotal) throws JSONException {
        if (reconciliationCardCircuitTotal == null) {
            return null;
        }
        JSONObject rslt = new JSONObject();
        rslt.put("amount", parseAmount(reconciliationCardCircuitTotal.amount()));
        rslt.put("cardCircuit", reconciliationCardCircuitTotal.cardCircuit());
        rslt.put("paymentType", reconciliationCardCircuitTotal.getPaymentType());
        rslt.put("numberPayments", reconciliationCardCircuitTotal.getNumberPayments());
        return rslt;
    }

    /**
     * Builds the totals array inline rather than through a list helper, converting each entry with
     * parseReconciliationCardCircuitTotal.
     */
    public static JSONObject parseReconciliationResponse(ReconciliationResponse reconciliationResponse) throws JSONException {
        if (reconciliationResponse == null) {
            return null;
        }
        JSONObject rslt = new JSONObject();
        if (reconciliationResponse.cardCircuitTotals() == null) {
            // The cast selects the put(String, Object) overload. With org.json, putting null
            // removes the key, so a response without totals serialises with no cardCircuitTotals
            // key.
            rslt.put("cardCircuitTotals", (Object) null);
        } else {
            JSONArray cardCircuitTotals = new JSONArray();
            for (ReconciliationCardCircuitTotal cardCircuitTotal : reconciliationResponse.cardCircuitTotals()) {
                cardCircuitTotals.put(parseReconciliationCardCircuitTotal(cardCircuitTotal));
            }
            rslt.put("cardCircuitTotals", cardCircuitTotals);
        }
        return rslt;
    }

    /**
     * Copies the module and both decline reasons, host-side and terminal-side, so a caller can
     * tell where a decline came from.
     */
    public static JSONObject parseTransactionDeclineInformation(TransactionDeclineInformation transactionDeclineInformation) throws JSONException {
        if (transactionDeclineInformation == null) {
            return null;
        }
        JSONObject rslt = new JSONObject();
        rslt.put("module", transactionDeclineInformation.module());
        rslt.put("hostDeclineReason", transactionDeclineInformation.hostDeclineReason());
        rslt.put("terminalDeclineReason", transactionDeclineInformation.terminalDeclineReason());
        return rslt;
    }

    /**
     * Exposes the three boolean flags that tell the caller which identification or signature steps
     * the terminal asked for after a payment.
     */
    public static JSONObject parsePaymentAuthenticationDetails(PaymentAuthenticationDetails paymentAuthenticationDetails) throws JSONException {
        if (paymentAuthenticationDetails == null) {
            return null;
        }
        JSONObject rslt = new JSONObject();
        rslt.put("isCustomerIdentificationRequired", paymentAuthenticationDetails.isCustomerIdentificationRequired());
        rslt.put("isCustomerSignatureRequired", paymentAuthenticationDetails.isCustomerSignatureRequired());
        rslt.put("isMerchantSignatureRequired", paymentAuthenticationDetails.isMerchantSignatureRequired());
        return rslt;
    }

    /**
     * Pairs the token with its purpose so that a consumer can tell tokens apart. parseResult and
     * parseOpenPreAuthorisation both reuse it.
     */
    public static JSONObject parseTrackingToken(TrackingToken trackingToken) throws JSONException {
        if (trackingToken == null) {
            return null;
        }
        JSONObject rslt = new JSONObject();
        rslt.put("tokenPurpose", trackingToken.getTokenPurpose());
        rslt.put("token", trackingToken.token());
        return rslt;
    }

    /**
     * Reduces the value to its toString text so that it sits in the JSON as a plain string; null
     * stays null.
     */
    public static String parsePasswordLevel(PasswordLevel passwordLevel) {
        if (passwordLevel == null) {
            return null;
        }
        return passwordLevel.toString();
    }

    /**
     * Same string conversion as parsePasswordLevel, with the same null handling.
     */
    public static String parsePasswordCheck(PasswordCheck passwordCheck) {
        if (passwordCheck == null) {
            return null;
        }
        return passwordCheck.toString();
    }

    /**
     * Private because only parseOpenPreAuthorisation calls it. It returns the version and
     * authReference that identify one pre-authorisation.
     */
    private static JSONObject parseAuReference(PreAuthReferenceRequest reference) throws JSONException {
        if (reference == null) {
            return null;
        }
        JSONObject rslt = new JSONObject();
        rslt.put("version", reference.version());
        rslt.put("authReference", reference.authReference());
        return rslt;
    }

    /**
     * Combines the tracking token and the pre-authorisation reference, each converted by its own
     * null-safe helper, so either part can be null on its own.
     */
    public static JSONObject parseOpenPreAuthorisation(OpenPreAuthorisation openPreAuthorisation) throws JSONException {
        if (openPreAuthorisation == null) {
            return null;
        }
        JSONObject rslt = new JSONObject();
        rslt.put("trackingToken", parseTrackingToken(openPreAuthorisation.trackingToken()));
        rslt.put("preAuthReference", parseAuReference(openPreAuthorisation.preAuthReference()));
        return rslt;
    }

    /**
     * Maps every open pre-authorisation in list order through parseOpenPreAuthorisation.
     */
    public static JSONArray parseOpenPreAuthorisations(List<OpenPreAuthorisation> openPreAuthorisations) throws JSONException {
        if (openPreAuthorisations == null) {
            return null;
        }
        JSONArray rslt = new JSONArray();
        for (OpenPreAuthorisation openPreAuthorisation : openPreAuthorisations) {
            rslt.put(parseOpenPreAuthorisation(openPreAuthorisation));
        }
        return rslt;
    }

    /**
     * Flat copy of the terminal's version, key and security details. Each put stores the
     * accessor's return value under the named key with no conversion.
     */
    public static JSONObject parseElmeVersionInfo(ElmeVersionInfo elmeVersionInfo) throws JSONException {
        if (elmeVersionInfo == null) {
            return null;
        }
        JSONObject rslt = new JSONObject();
        rslt.put("hasMonetaryTransactions", elmeVersionInfo.hasMonetaryTransactions());
        rslt.put("hostVersion", elmeVersionInfo.hostVersion());
        rslt.put("keyGenerationNumber", elmeVersionInfo.keyGenerationNumber());
        rslt.put("keyVersionNumber", elmeVersionInfo.keyVersionNumber());
        rslt.put("pCIVersion", elmeVersionInfo.pCIVersion());
        rslt.put("productTableVersion", elmeVersionInfo.productTableVersion());
        rslt.put("ramSize", elmeVersionInfo.ramSize());
        rslt.put("serialNumber", elmeVersionInfo.serialNumber());
        rslt.put("skState", elmeVersionInfo.skState());
        rslt.put("terminalLocks", elmeVersionInfo.terminalLocks());
        rslt.put("terminalSecurityState", elmeVersionInfo.terminalSecurityState());
        rslt.put("terminalSecurityState", elmeVersionInfo.terminalSecurityState());
        rslt.put("traceNumber", elmeVersionInfo.traceNumber());
        rslt.put("unauthorizedOfflineTransactionCount", elmeVersionInfo.unauthorizedOfflineTransactionCount());
        rslt.put("unauthorizedOfflineTransactionCount", elmeVersionInfo.unauthorizedOfflineTransactionCount());
        rslt.put("unauthorizedOfflineTransactions", elmeVersionInfo.unauthorizedOfflineTransactions());
        rslt.put("version", elmeVersionInfo.version());
        return rslt;
    }

    /**
     * Gathers every optional part of a terminal response into one object. Each nested value goes
     * through its null-safe helper, so a Result that carries only state and errorCode still
     * converts, and the keys for the absent parts are left empty or omitted. Scalar values such as
     * terminalId and cashbackPossible are stored unconverted.
     */
    public static JSONObject parseResult(Result result) throws JSONException {
        if (result == null) {
            return null;
        }
        JSONObject rslt = new JSONObject();
        rslt.put("state", result.state());
        rslt.put("errorCode", result.errorCode());
        rslt.put("errorText", result.errorText());
        rslt.put("transactionOverview", parseTransactionOverview(result.transactionOverview()));
        rslt.put("terminalId", result.terminalId());
        rslt.put("terminalConfiguration", parseTerminalConfiguration(result.terminalConfiguration()));
        rslt.put("oamServerApplications", parseOamServerApplications(result.oamServerApplications()));
        rslt.put("cardCircuits", parseCardCircuits(result.cardCircuits()));
        rslt.put("requestTypes", parseRequestTypes(result.requestTypes()));
        rslt.put("reconciliationResponse", parseReconciliationResponse(result.reconciliationResponse()));
        rslt.put("transactionDeclineInformation", parseTransactionDeclineInformation(result.transactionDeclineInformation()));
        rslt.put("paymentAuthenticationDetails", parsePaymentAuthenticationDetails(result.paymentAuthenticationDetails()));
        rslt.put("trackingToken", parseTrackingToken(result.trackingToken()));
        rslt.put("passwordLevel", parsePasswordLevel(result.passwordLevel()));
        rslt.put("passwordCheck", parsePasswordCheck(result.passwordCheck()));
        rslt.put("openPreAuthorisations", parseOpenPreAuthorisations(result.openPreAuthorisations()));
        rslt.put("elmeVersionInfo", parseElmeVersionInfo(result.elmeVersionInfo()));
        rslt.put("cashbackPossible", result.cashbackPossible());
        rslt.put("serialNumber", result.serialNumber());
        rslt.put("merchantReferenceNumber", result.merchantReferenceNumber());
        rslt.put("regularCustomer", result.regularCustomer());
        return rslt;
    }

    /**
     * Shared by the transaction, reconciliation and payment converters, so every amount in the
     * output has the same {value, currency} shape. The value and currency are stored as the Money
     * accessors return them.
     */
    public static JSONObject parseAmount(Money amount) throws JSONException {
        if (amount == null) {
            return null;
        }
        JSONObject rslt = new JSONObject();
        rslt.put("value", amount.value());
        rslt.put("currency", amount.currency());
        return rslt;
    }

    /**
     * Copies the card's circuit, pan, panHash and expiry date exactly as the PaymentCard returns
     * them, with no masking or reformatting here.
     */
    public static JSONObject parsePaymentCard(PaymentCard paymentCard) throws JSONException {
        if (paymentCard == null) {
            return null;
        }
        JSONObject rslt = new JSONObject();
        rslt.put("cardCircuit", paymentCard.cardCircuit());
        rslt.put("pan", paymentCard.pan());
        rslt.put("panHash", paymentCard.panHash());
        rslt.put("expiryDate", paymentCard.expiryDate());
        return rslt;
    }

    /**
     * Starts from parseResult, which compiles only because PaymentResult is a Result, so the
     * common keys come first. It then adds the payment-specific keys to the same object. The
     * amount and the card are nested through parseAmount and parsePaymentCard; every other value
     * is stored as the accessor returns it.
     */
    public static JSONObject parsePaymentResult(PaymentResult paymentResult) throws JSONException {
        JSONObject rslt = parseResult(paymentResult);
        rslt.put("paymentSTAN", paymentResult.paymentSTAN());
        rslt.put("amount", parseAmount(paymentResult.amount()));
        rslt.put("timestamp", paymentResult.timestamp());
        rslt.put("acquirerId", paymentResult.acquirerId());
        rslt.put("requestId", paymentResult.requestId());
        rslt.put("card", parsePaymentCard(paymentResult.card()));
        rslt.put("receiptNumber", paymentResult.receiptNumber());
        rslt.put("merchantId", paymentResult.merchantId());
        rslt.put("cardHolderAuthentication", paymentResult.cardHolderAuthentication());
        rslt.put("authorisationType", paymentResult.authorisationType());
        rslt.put("approvalCode", paymentResult.approvalCode());
        rslt.put("actionCode", paymentResult.actionCode());
        rslt.put("actionCode", paymentResult.actionCode());
        rslt.put("returnCode", paymentResult.returnCode());
        rslt.put("answerCode", paymentResult.answerCode());
        rslt.put("workstationId", paymentResult.workstationId());
        rslt.put("trxReferenceNumber", paymentResult.trxReferenceNumber());
        rslt.put("token", paymentResult.token());
        rslt.put("eReceiptUrl", paymentResult.eReceiptUrl());
        return rslt;
    }

}
