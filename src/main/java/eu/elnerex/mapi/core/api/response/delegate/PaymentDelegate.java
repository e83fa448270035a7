/*
 * Defines the callbacks a payment flow uses to reach the POS: two abstract outcome methods and
 * many hooks whose default bodies do nothing. An implementer must supply onPaymentSuccess and
 * onError(Error); every other hook can be overridden as needed. Hooks that take a callback receive
 * it from the caller, and the empty defaults never invoke it.
 */
package eu.elnerex.mapi.core.api.response.delegate;

import eu.elnerex.mapi.core.Callback;
import eu.elnerex.mapi.core.DeliveryBoxCallback;
import eu.elnerex.mapi.core.InputCallback;
import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.machine.CustomerSignatureCallback;
import eu.elnerex.mapi.core.machine.InputCommandCallback;
import eu.elnerex.mapi.core.payment.CashierInput;
import eu.elnerex.mapi.core.payment.DisplayTextRequest;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.MainTextRequest;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.payment.SignatureDelegate;
import eu.elnerex.mapi.core.payment.TextLine;

import java.util.List;

/**
 * Receives what a payment flow reports: output, receipts, prompts and the outcome. A flow ends in
 * onPaymentSuccess or onError(Error); onError(MAPIError) comes before the latter and may be left
 * alone.
 */
public interface PaymentDelegate {
    void onPaymentSuccess(PaymentResult result);

    /**
     * This method has a MAPIError overload, so a call with a bare null argument does not compile
     * without a cast.
     */
    void onError(Error error);

    default void onError(MAPIError error) {
    }

    default void showTerminalOutput(List<String> lines) {
    }

    default void showTerminalOutputLines(List<TextLine> lines) {
    }

    default void printMerchantReceiptAndSignature(PaymentReceipt receipt) {
    }

    default void printCustomerReceiptAndSignature(PaymentReceipt receipt) {
    }

    default void printDccOffer(PaymentReceipt receipt) {
    }

    default void printJournalReceipt(PaymentReceipt receipt) {
    }

    default void eReceipt(EReceiptRequest request) {
    }

    default void storeEJournal(String journal) {
    }

    default void drawCustomerSignature(CustomerSignatureCallback callback) {
    }

    /**
     * Overloaded: this one takes a SignatureDelegate.SignatureAsked, and the one below takes a
     * plain Callback, matching the shape of askCustomerIdentification and askMerchantSignature.
     * Both do nothing by default.
     */
    default void askCustomerSignature(SignatureDelegate.SignatureAsked asked) {
    }

    default void askCustomerSignature(Callback callback) {
    }

    default void askCustomerIdentification(Callback callback) {
    }

    default void askMerchantSignature(Callback callback) {
    }

    /**
     * The parameters arrive as given, and the default never answers through the
     * InputCommandCallback.
     */
    default void inputCommand(List<String> params, String delay, int command, InputCommandCallback callback) {
    }

    default void askCashierInput(CashierInput input, InputCallback callback) {
    }

    default void showOnCustomerDisplay(MainTextRequest mainTextRequest, DisplayTextRequest subTextRequest) {
    }

    default void onDeliverGoodsOrServices(DeliveryBoxCallback callback) {
    }
}
