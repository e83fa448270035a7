package eu.elnerex.mapi.core.api;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.request.CardDetectionRequest;
import eu.elnerex.mapi.core.api.request.DisplayRequest;
import eu.elnerex.mapi.core.api.request.OnlineAgentRequest;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationRequest;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.SalesType;

/**
 * ExternalTerminal level API is an API in which request does not exactly end up as a terminal command, but instead is a different representation of what should terminal/mobile app do.
 */
@SuppressWarnings({"unused"})
public interface TerminalApi {

    /**
     * Function to get terminal's status.
     * @param externalTerminal See {@link ExternalTerminal} for more details.
     * @param delegate See {@link TerminalDelegate} for more details.
     */
    @Deprecated(forRemoval = true, since = "1.32")
    default void status(
        final ExternalTerminal externalTerminal,
        final TerminalDelegate delegate
    ) {
        // The default does not forward to getStatus, so an implementation that overrides only
        // getStatus still throws here.
        TerminalApi.unsupported();
    }

    /**
     * Function to get terminal's status.
     *
     * @param externalTerminal See {@link ExternalTerminal} for more details.
     * @param delegate         See {@link TerminalDelegate} for more details.
     */
    default void getStatus(
        final ExternalTerminal externalTerminal,
        final TerminalDelegate delegate
    ) {
        // Callers still using status get an exception unless that method is overridden as well.
        TerminalApi.unsupported();
    }


    /**
     * Function let's the operator ask about last reported status of the payment acceptance device.
     *
     * @param externalTerminal See {@link ExternalTerminal} for more details.
     * @param delegate See {@link TerminalDelegate} for more details.
     */
    default void repeatLastMessage(
        final ExternalTerminal externalTerminal,
        final TerminalDelegate delegate
    ) {
        // As with every default here, the delegate is never invoked, and the failure surfaces only
        // as an UnsupportedOperationException thrown to the caller.
        TerminalApi.unsupported();
    }


    /**
     * Function let's the operator ask about last reported service status of the payment acceptance device.
     *
     * @param externalTerminal See {@link ExternalTerminal} for more details.
     * @param delegate See {@link TerminalDelegate} for more details.
     */
    default void repeatLastServiceMessage(
        final ExternalTerminal externalTerminal,
        final TerminalDelegate delegate
    ) {
        TerminalApi.unsupported();
    }


    /**
     * This function has been replaced by retrieveLastTicket.
     *
     * @param externalTerminal See {@link ExternalTerminal} for more details.
     * @param delegate See {@link TerminalDelegate} for more details.
     */
    @Deprecated
    default void reprintLastTicket(
        final ExternalTerminal externalTerminal,
        final TerminalDelegate delegate
    ) {
        // Despite the replacement named above, this default does not call retrieveLastTicket, so
        // it keeps throwing unless it is overridden itself.
        TerminalApi.unsupported();
    }

    /**
     * This function lets the operator ask payment acceptance device for the last printed ticket.
     *
     * @param externalTerminal See {@link ExternalTerminal} for more details.
     * @param delegate See {@link TerminalDelegate} for more details.
     */
    default void retrieveLastTicket(
        final ExternalTerminal externalTerminal,
        final TerminalDelegate delegate
    ) {
        TerminalApi.unsupported();
    }

    /**
     * Function ask for MiFare token.
     *
     * @param externalTerminal See {@link ExternalTerminal} for details.
     * @param delegate See {@link TokenDelegate} for details.
     */
    default void readMifareUID(
        final ExternalTerminal externalTerminal,
        final TokenDelegate delegate
    ) {
        // The result goes to a TokenDelegate rather than a TerminalDelegate, so an override
        // reports through a different callback type than most methods here.
        TerminalApi.unsupported();
    }

    /**
     * Function let's the operator covers a spectrum of aspects including fuel pump information, article information and more complex information relating to technology of terminal.
     *
     * @param externalTerminal See {@link ExternalTerminal} for more details.
     * @param delegate See {@link TerminalDelegate} for more details.
     */
    default void transactionOverview(
        final ExternalTerminal externalTerminal,
        final TerminalDelegate delegate
    ) {
        TerminalApi.unsupported();
    }

    /**
     * Function lets the operator ask payment acceptance device for period closing.
     *
     * @param externalTerminal See {@link ExternalTerminal} for more details.
     * @param delegate See {@link TerminalDelegate} for more details.
     */
    default void periodClosing(
        final ExternalTerminal externalTerminal,
        final TerminalDelegate delegate
    ) {
        TerminalApi.unsupported();
    }


    /**
     * Function lets the operator ask payment acceptance device for partial period closing.
     *
     * @param externalTerminal See {@link ExternalTerminal} for details.
     * @param delegate See {@link TerminalDelegate} for details.
     */
    default void partialPeriodClosing(
        final ExternalTerminal externalTerminal,
        final TerminalDelegate delegate
    ) {
        // Period closing and partial period closing are separate entry points, and overriding one
        // leaves the other throwing.
        TerminalApi.unsupported();
    }

    /**
     * Function set the period closing print type.
     * @param externalTerminal See {@link ExternalTerminal} for more details.
     * @param delegate See {@link TerminalDelegate} for more details.
     */
    default void ticketReprintPeriodClosing(
        final ExternalTerminal externalTerminal,
        final TerminalDelegate delegate
    ) {
        TerminalApi.unsupported();
    }

    /**
     *
     * Function Lets external terminal recover payment associated with paymentId.
     *
     * @param externalTerminal See {@link ExternalTerminal} for more details.
     * @param paymentId Unique id of payment that needs recovery.
     * @param delegate See {@link TerminalDelegate} for more details.
     */
    default void recoverPayment(
        final ExternalTerminal externalTerminal,
        final String paymentId,
        final TerminalDelegate delegate
    ) {
        // Throws without examining paymentId, so a null or unknown id produces the same exception
        // as any other.
        TerminalApi.unsupported();
    }

    // This operation has no description, and the default throws like the others.
    default void cardCircuits(
        final ExternalTerminal externalTerminal,
        final TerminalDelegate delegate
    ) {
        TerminalApi.unsupported();
    }

    // The default behaves as cardCircuits does and always throws until overridden.
    default void retrieveOpenPreAuthorisations(
        final ExternalTerminal externalTerminal,
        final TerminalDelegate delegate
    ) {
        TerminalApi.unsupported();
    }

    /**
     * Function is provided to enter a value indicating cloudterminal.ExternalTerminal activation.
     * An activation has to take place once only to enable cloudterminal.ExternalTerminal receipt of device control commands/requests via the CCV Android SmartPayment API.
     * Without this activation, the device is not prepared to process commands from the Android SmartPayment API.
     *
     * @param externalTerminal See {@link ExternalTerminal} for details.
     * @param delegate See {@link TerminalDelegate} for details.
     */
    default void activateTerminal(
        final ExternalTerminal externalTerminal,
        final TerminalDelegate delegate
    ) {
        // The description makes activation a one-time prerequisite for later commands. This
        // default throws, so that prerequisite cannot be met without an override.
        TerminalApi.unsupported();
    }

    /**
     * Function sends command to start ctMobile application
     *
     * @param externalTerminal See {@link ExternalTerminal} for details.
     * @param delegate See {@link TerminalDelegate} for details.
     */
    default void startup(
        final ExternalTerminal externalTerminal,
        final TerminalDelegate delegate
    ) {
        TerminalApi.unsupported();
    }

    /**
     * Function lets the operator run a terminal administration operation on the payment acceptance device.
     * @param externalTerminal See {@link ExternalTerminal} for details.
     * @param terminalAdministrationRequest See {@link TerminalAdministrationRequest} for more details.
     * @param delegate See {@link TerminalDelegate} for details.
     */
    default void terminalAdministrationOperation(
        final ExternalTerminal externalTerminal,
        final TerminalAdministrationRequest terminalAdministrationRequest,
        final TerminalDelegate delegate
    ) {
        // Throws before terminalAdministrationRequest is read, so the operation requested makes no
        // difference to the default.
        TerminalApi.unsupported();
    }

    /**
     * Function lets the operator display custom messages on the payment acceptance device display.
     *
     * @param externalTerminal See {@link ExternalTerminal} for details.
     * @param displayRequest See {@link DisplayRequest} for details.
     * @param delegate See {@link TerminalDelegate} for details.
     */
    @Deprecated
    default void showDisplay(
        final ExternalTerminal externalTerminal,
        final DisplayRequest displayRequest,
        final TerminalDelegate delegate
    ) {
        // Deprecated, although onlineAgent also accepts a DisplayRequest. Both defaults throw
        // independently of each other.
        TerminalApi.unsupported();
    }

    /**
     * Function lets the operator send card detection request to the payment acceptance device.
     *
     * @param externalTerminal See {@link ExternalTerminal} for details.
     * @param cardDetectionRequest See {@link CardDetectionRequest} for details.
     * @param delegate See {@link TerminalDelegate} for details.
     */
    default void cardDetection(
        final ExternalTerminal externalTerminal,
        final CardDetectionRequest cardDetectionRequest,
        final TerminalDelegate delegate
    ) {
        TerminalApi.unsupported();
    }

    /**
     * Function lets the operator work with CCV Online Agent available on payment acceptance devices.
     *
     * @param externalTerminal See {@link ExternalTerminal} for details.
     * @param onlineAgentRequest See {@link OnlineAgentRequest} for details.
     * @param delegate See {@link TerminalDelegate} for details.
     */
    default void onlineAgent(
        final ExternalTerminal externalTerminal,
        final OnlineAgentRequest onlineAgentRequest,
        final TerminalDelegate delegate
    ) {
        // onlineAgentRequest may carry display, tunnel and Flexo parts at once, and the default
        // throws whatever combination is set.
        TerminalApi.unsupported();
    }

    /**
     * @param onNewConnection Boolean true if the abort should be done on a new connection
     * @param externalTerminal See {@link ExternalTerminal} for details.
     * @param delegate See {@link TerminalDelegate} for details.
     */
    default void abort(
        final boolean onNewConnection,
        final ExternalTerminal externalTerminal,
        final TerminalDelegate delegate
    ) {
        // The default ignores the onNewConnection flag. This overload differs from
        // PaymentApi.abort, which takes no boolean.
        TerminalApi.unsupported();
    }

    /**
     * Function sends the command Abort on a new connection.
     *
     * @param onNewConnection Boolean true if the abort should be done on a new connection
     * @param externalTerminal See {@link ExternalTerminal} for details.
     * @param delegate See {@link TerminalDelegate} for details.
     */
    default void abortOnNewConnection(
        final boolean onNewConnection,
        final ExternalTerminal externalTerminal,
        final TerminalDelegate delegate
    ) {
        // Takes the same flag as abort despite its name. The default ignores the flag, and nothing
        // here links the two methods.
        TerminalApi.unsupported();
    }

    /**
     * Function lets the operator display sales info on the payment acceptance device display.
     * @param externalTerminal See {@link ExternalTerminal} for details.
     * @param salesType See {@link SalesType} for details.
     * @param delegate See {@link TerminalDelegate} for details.
     */
    default void showSales(
        final ExternalTerminal externalTerminal,
        final SalesType salesType,
        final TerminalDelegate delegate
    ) {
        TerminalApi.unsupported();
    }

    /**
     * Function lets the operator run login operation on the payment acceptance device.
     * @param externalTerminal See {@link ExternalTerminal} for details.
     * @param delegate See {@link TerminalDelegate} for details.
     */
    default void login(
        final ExternalTerminal externalTerminal,
        final TerminalDelegate delegate
    ) {
        TerminalApi.unsupported();
    }

    // Mirrors PaymentApi.unsupported. Both build the message from MAPIError.UNSUPPORTED, so an
    // unsupported call reads the same whichever interface it comes from.
    static void unsupported() {
        throw new UnsupportedOperationException(MAPIError.UNSUPPORTED.description());
    }

}
