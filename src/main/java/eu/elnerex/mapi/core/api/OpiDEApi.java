/*
 * Declares the operations an OPI-DE terminal adds to TerminalApi, each as a void default that
 * calls TerminalApi.unsupported(), so an implementation overrides only those it serves. Every call
 * names the ExternalTerminal to act on and a delegate, and results travel through the delegate's
 * callbacks, not through return values.
 */
package eu.elnerex.mapi.core.api;

import eu.elnerex.mapi.core.api.request.TerminalAdministrationOperationType;
import eu.elnerex.mapi.core.api.request.TerminalCommandRequest;
import eu.elnerex.mapi.core.api.request.TerminalOperationType;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.payment.Agent;
import eu.elnerex.mapi.core.payment.CardReaderStatusDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

/**
 * The operations only an OPI-DE terminal offers, beside the TerminalApi ones. As in TerminalApi,
 * an operation that an implementation does not override throws UnsupportedOperationException.
 */
public interface OpiDEApi extends TerminalApi {

    /**
     * The only operation here that reports through a CardReaderStatusDelegate instead of a
     * TerminalDelegate.
     */
    default void cardReaderStatus(ExternalTerminal externalTerminal, CardReaderStatusDelegate delegate) {
        TerminalApi.unsupported();
    }

    default void initialisation(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        TerminalApi.unsupported();
    }

    /**
     * The default ignores tmsParameter; DefaultPrivateDataBuilder offers a callTMS private data
     * element of the same name.
     */
    default void callTMS(ExternalTerminal externalTerminal, TerminalDelegate delegate, String tmsParameter) {
        TerminalApi.unsupported();
    }

    default void checkPassword(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        TerminalApi.unsupported();
    }

    default void factoryReset(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        TerminalApi.unsupported();
    }

    default void resetToFactorySettings(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        TerminalApi.unsupported();
    }

    default void startServiceMenu(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        TerminalApi.unsupported();
    }

    default void oamServerApplications(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        TerminalApi.unsupported();
    }

    default void elmeVersionInfo(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        TerminalApi.unsupported();
    }

    /**
     * type is a TerminalOperationType, which has one constant, DIAGNOSIS, also a RequestType name.
     */
    default void terminalOperation(ExternalTerminal externalTerminal, TerminalDelegate delegate, TerminalOperationType type) {
        TerminalApi.unsupported();
    }

    /**
     * The type's description() gives the private data type, so CONFIG_DATA gives ConfigData;
     * TerminalDelegate has a configData hook that takes a ConfigData.
     */
    default void terminalAdministrationOperation(ExternalTerminal externalTerminal, TerminalDelegate delegate,
            TerminalAdministrationOperationType type) {
        TerminalApi.unsupported();
    }

    /**
     * Alone among these operations it also takes an Agent; the request carries two Money amounts
     * plus prepaidCard and serialNumber strings.
     */
    default void terminalCommand(ExternalTerminal externalTerminal, TerminalDelegate delegate, TerminalCommandRequest request,
            Agent agent) {
        TerminalApi.unsupported();
    }
}
