/*
 * Defines the callbacks an administration flow uses to reach the POS; only
 * onPaymentAdministrationSuccess and onError(Error) are abstract, and every other hook has an
 * empty default. It shares many hook signatures with PaymentDelegate and adds
 * onPaymentAdministrationError and configData.
 */
package eu.elnerex.mapi.core.api.response.delegate;

import eu.elnerex.mapi.core.InputCallback;
import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.result.ConfigData;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.machine.InputCommandCallback;
import eu.elnerex.mapi.core.payment.CashierInput;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.SignatureDelegate;
import eu.elnerex.mapi.core.payment.TextLine;

import java.util.List;

/**
 * Receives what an administration flow (status, abort, ticket, closing...) reports. A flow ends in
 * onPaymentAdministrationSuccess or onError(Error); onPaymentAdministrationError and
 * onError(MAPIError) come before the latter and may be left alone.
 */
public interface TerminalDelegate {
    /**
     * A class implementing both this interface and PaymentDelegate inherits clashing default
     * methods, such as showTerminalOutput and onError(MAPIError), and Java then requires it to
     * override each of them.
     */
    void onPaymentAdministrationSuccess(PaymentAdministrationResult result);

    void onError(Error error);

    default void onPaymentAdministrationError(PaymentAdministrationResult result) {
    }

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

    default void askCustomerSignature(SignatureDelegate.SignatureAsked asked) {
    }

    default void inputCommand(List<String> params, String delay, int command, InputCommandCallback callback) {
    }

    default void askCashierInput(CashierInput input, InputCallback callback) {
    }

    /**
     * Receives a ConfigData, which holds one raw data string; nothing is done with it unless this
     * method is overridden.
     */
    default void configData(ConfigData data) {
    }
}
