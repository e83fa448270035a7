/*
 * Declares OPI administration operations, overloaded on two same-named delegate interfaces. The
 * imported PaymentAdministrationDelegate comes from opi.api.administration.response, while the
 * fully qualified one is in eu.elnerex.mapi.opi. Both extend TerminalDelegate, so Java picks the
 * overload by the delegate's static type. An object that implements both interfaces makes a call
 * to status or reprintLastTicket ambiguous unless it is cast.
 */
package eu.elnerex.mapi.opi.api.administration;

import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.api.administration.response.PaymentAdministrationDelegate;

/**
 * The administration operations of an OPI terminal that take the OPI delegates.
 */
public interface OpiAdministrationApi {

    void status(ExternalTerminal terminal, PaymentAdministrationDelegate delegate);

    void status(ExternalTerminal terminal, eu.elnerex.mapi.opi.PaymentAdministrationDelegate delegate);

    void repeatLastMessage(ExternalTerminal terminal, PaymentAdministrationDelegate delegate);

    void repeatLastPaymentResult(ExternalTerminal terminal, eu.elnerex.mapi.opi.PaymentAdministrationDelegate delegate);

    void reprintLastTicket(ExternalTerminal terminal, PaymentAdministrationDelegate delegate);

    void reprintLastTicket(ExternalTerminal terminal, eu.elnerex.mapi.opi.PaymentAdministrationDelegate delegate);

    void startup(ExternalTerminal terminal, eu.elnerex.mapi.opi.PaymentAdministrationDelegate delegate);

    void reconciliationWithClosure(ExternalTerminal terminal, PaymentAdministrationDelegate delegate);

    /**
     * Accepts any TerminalDelegate. A variable typed only as TerminalDelegate lands here rather
     * than on the overload above.
     */
    void reconciliationWithClosure(ExternalTerminal terminal, TerminalDelegate delegate);

    void initialisation(ExternalTerminal terminal, PaymentAdministrationDelegate delegate);

    /**
     * Only this operation takes a menuItemPath string besides the terminal and the delegate.
     */
    void retrieveTerminalMenuItem(ExternalTerminal terminal, TerminalDelegate delegate, String menuItemPath);
}
