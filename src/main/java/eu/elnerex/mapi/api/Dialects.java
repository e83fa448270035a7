package eu.elnerex.mapi.api;

import eu.elnerex.mapi.core.api.PaymentApi;
import eu.elnerex.mapi.core.api.TerminalApi;
import eu.elnerex.mapi.core.api.request.CardReadRequest;
import eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate;
import eu.elnerex.mapi.core.payment.CardReadDelegate;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

import java.util.EnumMap;
import java.util.Map;

/**
 * The dialect services behind the facades (PaymentService, TerminalService, OpiDEService,
 * OpiNLService), one per terminal type. A dialect registers its services here; the OPI-DE one is
 * the opi/de package's. A terminal type with none registered gets the API interfaces' defaults,
 * which throw UnsupportedOperationException.
 */
public final class Dialects {

    /** What one dialect serves the facades with. */
    public interface Services {
        PaymentApi payment();

        TerminalApi terminal();

        default void cardRead(ExternalTerminal externalTerminal, CardReadDelegate delegate, CardReadRequest request) {
            PaymentApi.unsupported();
        }

        default void paymentAfterCardRead(ExternalTerminal externalTerminal, Payment payment, PaymentDelegate delegate) {
            PaymentApi.unsupported();
        }
    }

    private static final Services NONE = new Services() {
        private final PaymentApi payment = new PaymentApi() {
        };
        private final TerminalApi terminal = new TerminalApi() {
        };

        @Override
        public PaymentApi payment() {
            return payment;
        }

        @Override
        public TerminalApi terminal() {
            return terminal;
        }
    };

    private static final Map<ExternalTerminal.TerminalType, Services> services =
            new EnumMap<>(ExternalTerminal.TerminalType.class);

    private Dialects() {
    }

    public static synchronized void register(ExternalTerminal.TerminalType type, Services dialect) {
        services.put(type, dialect);
    }

    static synchronized Services of(ExternalTerminal externalTerminal) {
        Services dialect = services.get(externalTerminal.terminalType());
        return dialect != null ? dialect : NONE;
    }
}
