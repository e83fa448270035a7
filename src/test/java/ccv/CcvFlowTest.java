/*
 * Checks that OpiDeFlowHandler reaches the services registered in Dialects for the terminal's
 * type, and that it labels its delegates with the callback id. The factory records the flow name
 * of each payment or administration delegate it makes and returns delegates that do nothing; it
 * returns null for the other delegate kinds. The first test registers fake payment and status
 * services that record what they receive. The second uses a terminal type with no registration and
 * expects UnsupportedOperationException.
 */
package ccv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import ccv.handlers.DelegationFactory;
import ccv.handlers.OpiDeFlowHandler;

import eu.elnerex.mapi.api.Dialects;
import eu.elnerex.mapi.core.api.PaymentApi;
import eu.elnerex.mapi.core.api.TerminalApi;
import eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.payment.CardReadDelegate;
import eu.elnerex.mapi.core.payment.CardReaderStatusDelegate;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** A handler's flow reaches the dialect of the terminal's type through the facades. */
public class CcvFlowTest {

    /**
     * Flow names, in the order the handler asks for delegates.
     */
    private final List<String> labels = new ArrayList<>();

    private final DelegationFactory factory = new DelegationFactory() {
        @Override
        public PaymentDelegate createPaymentDelegate(String flowName) {
            labels.add(flowName);
            return new PaymentDelegate() {
                @Override
                public void onPaymentSuccess(PaymentResult result) {
                }

                @Override
                public void onError(Error error) {
                }
            };
        }

        @Override
        public TerminalDelegate createPaymentAdministrationDelegate(String flowName) {
            labels.add(flowName);
            return new TerminalDelegate() {
                @Override
                public void onPaymentAdministrationSuccess(PaymentAdministrationResult result) {
                }

                @Override
                public void onError(Error error) {
                }
            };
        }

        @Override
        public CardReadDelegate createCardReadDelegate(String flowName) {
            // These three flows are not run in these tests, so null is returned for them.
            return null;
        }

        @Override
        public CardReaderStatusDelegate createCardReaderStatusDelegate(String flowName) {
            return null;
        }

        @Override
        public TokenDelegate createTokenDelegate(String flowName) {
            return null;
        }
    };

    private static ExternalTerminal terminal(ExternalTerminal.TerminalType type) {
        // The fake services never use the address or port, so no connection is made.
        return ExternalTerminal.builder().ipAddress("127.0.0.1").port(30002).terminalType(type).build();
    }

    @Test
    public void paymentAndStatusGoToTheDialectOfTheTerminalsType() {
        List<Object> seen = new ArrayList<>();
        Dialects.register(ExternalTerminal.TerminalType.ATTENDED_OPI_DE, new Dialects.Services() {
            @Override
            public PaymentApi payment() {
                return new PaymentApi() {
                    @Override
                    public void payment(ExternalTerminal t, Payment payment, PaymentDelegate delegate) {
                        // Records the payment itself, so the test can check the handler passed on
                        // the same object.
                        seen.add(payment);
                    }
                };
            }

            @Override
            public TerminalApi terminal() {
                return new TerminalApi() {
                    @Override
                    public void getStatus(ExternalTerminal t, TerminalDelegate delegate) {
                        // The status call records its delegate, which makes seen hold two entries,
                        // one per call.
                        seen.add(delegate);
                    }
                };
            }
        });
        Payment payment = Payment.builder().type(Payment.Type.SALE).build();
        // "0.42" is the callback id that the labels are expected to carry.
        OpiDeFlowHandler handler = new OpiDeFlowHandler(factory, "0.42");
        handler.startPayment(terminal(ExternalTerminal.TerminalType.ATTENDED_OPI_DE), payment);
        handler.startStatus(terminal(ExternalTerminal.TerminalType.ATTENDED_OPI_DE));

        // assertSame checks identity: the payment reaching the service is the object built above.
        assertSame(payment, seen.get(0));
        assertEquals(2, seen.size());
        // the label carries the callback id after the only ':'
        assertEquals("0.42", labels.get(0).split(":")[1]);
        // The second label comes from the status flow and must carry the same id.
        assertEquals("0.42", labels.get(1).split(":")[1]);
    }

    /**
     * startAbort on ATTENDED_OPI_NL, for which this test registers no services, must throw
     * UnsupportedOperationException for the test to pass.
     */
    @Test(expected = UnsupportedOperationException.class)
    public void aTerminalTypeWithoutDialectAnswersAsTheApiDefaults() {
        new OpiDeFlowHandler(factory, "1").startAbort(terminal(ExternalTerminal.TerminalType.ATTENDED_OPI_NL));
    }
}
