/*
 * Implements TerminalApi by forwarding each call, arguments unchanged, to the terminal service of
 * the dialect registered in Dialects for the terminal's type. For ATTENDED_OPI_DE that is the
 * opi/de PaymentAdministrationService, the same object that OpiDEService and OpiNLService cast to
 * their wider interfaces. For an unregistered type it is an anonymous TerminalApi that overrides
 * nothing, so TerminalApi's default methods answer. Every method returns void, so results come
 * back only through the delegate passed in.
 */
package eu.elnerex.mapi.api;

import eu.elnerex.mapi.core.api.TerminalApi;
import eu.elnerex.mapi.core.api.request.CardDetectionRequest;
import eu.elnerex.mapi.core.api.request.OnlineAgentRequest;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

/**
 * Terminal operations for any terminal: each call goes to the terminal service of the terminal's
 * dialect (see Dialects).
 */
public class TerminalService implements TerminalApi {

    /**
     * The service is resolved on each call through the synchronized Dialects.of, so registrations
     * made at any time are seen; the terminal must be non-null, since its type is read.
     */
    private static TerminalApi of(ExternalTerminal externalTerminal) {
        return Dialects.of(externalTerminal).terminal();
    }

    @Override
    public void getStatus(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        of(externalTerminal).getStatus(externalTerminal, delegate);
    }

    @Override
    public void repeatLastMessage(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        of(externalTerminal).repeatLastMessage(externalTerminal, delegate);
    }

    @Override
    public void repeatLastServiceMessage(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        of(externalTerminal).repeatLastServiceMessage(externalTerminal, delegate);
    }

    @Override
    public void retrieveLastTicket(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        of(externalTerminal).retrieveLastTicket(externalTerminal, delegate);
    }

    /**
     * This is the one call here that answers through a TokenDelegate rather than a
     * TerminalDelegate.
     */
    @Override
    public void readMifareUID(ExternalTerminal externalTerminal, TokenDelegate delegate) {
        of(externalTerminal).readMifareUID(externalTerminal, delegate);
    }

    @Override
    public void transactionOverview(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        of(externalTerminal).transactionOverview(externalTerminal, delegate);
    }

    @Override
    public void periodClosing(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        of(externalTerminal).periodClosing(externalTerminal, delegate);
    }

    @Override
    public void ticketReprintPeriodClosing(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        of(externalTerminal).ticketReprintPeriodClosing(externalTerminal, delegate);
    }

    /**
     * paymentId is passed through as given; this class does not check it for null or empty.
     */
    @Override
    public void recoverPayment(ExternalTerminal externalTerminal, String paymentId, TerminalDelegate delegate) {
        of(externalTerminal).recoverPayment(externalTerminal, paymentId, delegate);
    }

    @Override
    public void cardCircuits(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        of(externalTerminal).cardCircuits(externalTerminal, delegate);
    }

    @Override
    public void activateTerminal(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        of(externalTerminal).activateTerminal(externalTerminal, delegate);
    }

    @Override
    public void startup(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        of(externalTerminal).startup(externalTerminal, delegate);
    }

    @Override
    public void cardDetection(ExternalTerminal externalTerminal, CardDetectionRequest request, TerminalDelegate delegate) {
        of(externalTerminal).cardDetection(externalTerminal, request, delegate);
    }

    @Override
    public void onlineAgent(ExternalTerminal externalTerminal, OnlineAgentRequest request, TerminalDelegate delegate) {
        of(externalTerminal).onlineAgent(externalTerminal, request, delegate);
    }

    @Override
    public void login(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        of(externalTerminal).login(externalTerminal, delegate);
    }

    /**
     * onNewConnection reaches the dialect unchanged; this method differs from PaymentService's
     * abortOnNewConnection, which takes no flag, and the two reach different services of the
     * dialect.
     */
    @Override
    public void abortOnNewConnection(boolean onNewConnection, ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        of(externalTerminal).abortOnNewConnection(onNewConnection, externalTerminal, delegate);
    }
}
