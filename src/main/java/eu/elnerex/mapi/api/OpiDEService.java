/*
 * Routes each OPI-DE call to the dialect registered in Dialects for the terminal's type, looked up
 * anew on every call, so a later register takes effect from the next call on. Card reads and
 * payments after a card read go through the dialect's Services methods. Every other call goes to
 * the dialect's terminal service when it implements OpiDEApi, else to a fallback that only has
 * OpiDEApi's default methods. The class holds no state, so all instances behave the same.
 */
package eu.elnerex.mapi.api;

import eu.elnerex.mapi.core.api.OpiDEApi;
import eu.elnerex.mapi.core.api.TerminalApi;
import eu.elnerex.mapi.core.api.request.CardReadRequest;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationOperationType;
import eu.elnerex.mapi.core.api.request.TerminalCommandRequest;
import eu.elnerex.mapi.core.api.request.TerminalOperationType;
import eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.payment.Agent;
import eu.elnerex.mapi.core.payment.CardReadDelegate;
import eu.elnerex.mapi.core.payment.CardReaderStatusDelegate;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

/**
 * The OPI-DE operations: each call goes to the terminal's dialect (see Dialects). A dialect whose
 * terminal service is no OpiDEApi answers as OpiDEApi's defaults do.
 */
public class OpiDEService {

    /**
     * Anonymous OpiDEApi that overrides nothing, so each call on it runs the interface's default
     * method; it is built once and shared by every instance.
     */
    private static final OpiDEApi UNSUPPORTED = new OpiDEApi() {
    };

    private static OpiDEApi of(ExternalTerminal externalTerminal) {
        // For ATTENDED_OPI_DE this is the opi/de PaymentAdministrationService, as registered in
        // Dialects; Dialects.of reads the terminal's type, so a null terminal throws
        // NullPointerException here.
        TerminalApi terminal = Dialects.of(externalTerminal).terminal();
        // The instanceof check keeps the cast from throwing ClassCastException when a dialect's
        // terminal service lacks the OPI-DE operations.
        return terminal instanceof OpiDEApi ? (OpiDEApi) terminal : UNSUPPORTED;
    }

    /**
     * Bypasses of(): Services.cardRead forwards to the opi/de PaymentService for ATTENDED_OPI_DE
     * and calls PaymentApi.unsupported() for a type that does not override it.
     */
    public void cardRead(ExternalTerminal externalTerminal, CardReadDelegate delegate, CardReadRequest request) {
        Dialects.of(externalTerminal).cardRead(externalTerminal, delegate, request);
    }

    public void paymentAfterCardRead(ExternalTerminal externalTerminal, Payment payment, PaymentDelegate delegate) {
        Dialects.of(externalTerminal).paymentAfterCardRead(externalTerminal, payment, delegate);
    }

    /**
     * From here on each call is forwarded with the same terminal, delegate and arguments; every
     * method returns void, so results reach the caller only through the delegate.
     */
    public void cardReaderStatus(ExternalTerminal externalTerminal, CardReaderStatusDelegate delegate) {
        of(externalTerminal).cardReaderStatus(externalTerminal, delegate);
    }

    public void initialisation(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        of(externalTerminal).initialisation(externalTerminal, delegate);
    }

    public void callTMS(ExternalTerminal externalTerminal, TerminalDelegate delegate, String tmsParameter) {
        of(externalTerminal).callTMS(externalTerminal, delegate, tmsParameter);
    }

    public void checkPassword(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        of(externalTerminal).checkPassword(externalTerminal, delegate);
    }

    public void factoryReset(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        of(externalTerminal).factoryReset(externalTerminal, delegate);
    }

    public void resetToFactorySettings(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        of(externalTerminal).resetToFactorySettings(externalTerminal, delegate);
    }

    public void startServiceMenu(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        of(externalTerminal).startServiceMenu(externalTerminal, delegate);
    }

    public void oamServerApplications(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        of(externalTerminal).oamServerApplications(externalTerminal, delegate);
    }

    public void elmeVersionInfo(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        of(externalTerminal).elmeVersionInfo(externalTerminal, delegate);
    }

    public void terminalOperation(ExternalTerminal externalTerminal, TerminalDelegate delegate, TerminalOperationType type) {
        of(externalTerminal).terminalOperation(externalTerminal, delegate, type);
    }

    public void terminalAdministrationOperation(ExternalTerminal externalTerminal, TerminalDelegate delegate, TerminalAdministrationOperationType type) {
        of(externalTerminal).terminalAdministrationOperation(externalTerminal, delegate, type);
    }

    public void terminalCommand(ExternalTerminal externalTerminal, TerminalDelegate delegate, TerminalCommandRequest request, Agent agent) {
        of(externalTerminal).terminalCommand(externalTerminal, delegate, request, agent);
    }
}
