/*
 * Starts terminal operations for one flow by turning each PaymentHandler call into a request on
 * the payment library's PaymentService, TerminalService or OpiDEService. Each method obtains a
 * delegate from the DelegationFactory, labelled with a Flow description and, in many cases, a
 * colon plus the current flowId. It then creates a fresh service and passes it the terminal and
 * that delegate, and results come back only through the delegate. Methods that build a Payment
 * stamp it with the current time as posTimestamp. The only fields are the factory, the mutable
 * flowId and one timestamp formatter shared by every call.
 */
package ccv.handlers;

import eu.elnerex.mapi.api.OpiDEService;
import eu.elnerex.mapi.api.PaymentService;
import eu.elnerex.mapi.api.TerminalService;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.PaymentApi;
import eu.elnerex.mapi.core.api.request.AgeVerification;
import eu.elnerex.mapi.core.api.request.CardReadRequest;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationOperationType;
import eu.elnerex.mapi.core.api.request.TerminalCommandRequest;
import eu.elnerex.mapi.core.api.request.TerminalOperationType;
import eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.payment.Agent;
import eu.elnerex.mapi.core.payment.CardReadDelegate;
import eu.elnerex.mapi.core.payment.CardReaderStatusDelegate;
import eu.elnerex.mapi.core.payment.HashAlgorithm;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;

public class OpiDeFlowHandler implements PaymentHandler {
    private final DelegationFactory delegationFactory;
    /**
     * Public and mutable; read at each call, so reassigning it affects only delegates created
     * afterwards.
     */
    public String flowId;
    /**
     * Local date-time with milliseconds and a numeric zone offset, applied as posTimestamp to
     * every Payment built in this class.
     */
    private final SimpleDateFormat posTimestampFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");

    public OpiDeFlowHandler(DelegationFactory delegationFactory, String flowId) {
        this.delegationFactory = delegationFactory;
        this.flowId = flowId;
    }

    //OPI DE FLOWS
    @Override
    public void startCardReaderStatus(ExternalTerminal externalTerminal) {
        OpiDEService opiDeService = new OpiDEService();
        // The label here is only the flow description, with no flowId suffix, so every card reader
        // status delegate gets the same label.
        CardReaderStatusDelegate cardReaderStatusDelegateImpl = delegationFactory.createCardReaderStatusDelegate(Flow.CARD_READER_STATUS.description());
        opiDeService.cardReaderStatus(externalTerminal, cardReaderStatusDelegateImpl);
    }

    @Override
    public void startRefund(ExternalTerminal externalTerminal, Payment.Type type, Money amount, Integer paymentId) {
        // Built from type, amount and timestamp, and its delegate is labelled with the PAYMENT
        // description, so it is reported under the payment flow label.
        Payment payment = Payment.builder()
                .type(type)
                .amount(amount)
                .posTimestamp(posTimestampFormatter.format(new Date()))
                .build();
        PaymentService paymentService = new PaymentService();
        PaymentDelegate paymentDelegateImpl = delegationFactory.createPaymentDelegate(Flow.PAYMENT.description() + ":" + flowId);
        paymentService.payment(externalTerminal, payment, paymentDelegateImpl);
    }

    @Override
    public void startPaymentAfterCardRead(ExternalTerminal externalTerminal, Payment.Type type, Money amount) {
        // Unlike startPayment, the Payment is built here from type, amount and the current time,
        // and it goes through OpiDEService.paymentAfterCardRead rather than PaymentService.
        Payment payment = Payment.builder()
                .type(type)
                .amount(amount)
                .posTimestamp(posTimestampFormatter.format(new Date()))
                .build();

        PaymentDelegate paymentDelegateImpl = delegationFactory.createPaymentDelegate(Flow.PAYMENT.description() + ":" + flowId);
        new OpiDEService().paymentAfterCardRead(externalTerminal, payment, paymentDelegateImpl);
    }

    @Override
    public void startPayment(ExternalTerminal externalTerminal, Payment payment) {
        // The caller's Payment is forwarded as is; no timestamp is added here.
        PaymentService paymentService = new PaymentService();
        PaymentDelegate paymentDelegateImpl = delegationFactory.createPaymentDelegate(Flow.PAYMENT.description() + ":" + flowId);
        paymentService.payment(externalTerminal, payment, paymentDelegateImpl);
    }

    @Override
    public void startVoid(ExternalTerminal externalTerminal, Payment.Type type, Money amount, String cardType,
                          RequestType originalRequestType, String cardTypeString) {
        // The cardType argument is placed in transactionId, and the original request type is
        // forwarded alongside the type and timestamp.
        Payment payment = Payment.builder()
                .type(type)
                .transactionId(cardType)
                .originalTransactionRequestType(originalRequestType)
                .posTimestamp(posTimestampFormatter.format(new Date()))
                .build();
        PaymentService paymentService = new PaymentService();
        PaymentDelegate paymentDelegateImpl = delegationFactory.createPaymentDelegate(Flow.VOID.description() + ":" + flowId);
        paymentService.payment(externalTerminal, payment, paymentDelegateImpl);
    }

    @Override
    public void startExternalVoid(ExternalTerminal externalTerminal, Payment payment) {
        // Forwards the caller's Payment unchanged under the VOID label, whereas startVoid builds
        // its own Payment.
        PaymentService paymentService = new PaymentService();
        PaymentDelegate paymentDelegateImpl = delegationFactory.createPaymentDelegate(Flow.VOID.description() + ":" + flowId);
        paymentService.payment(externalTerminal, payment, paymentDelegateImpl);
    }

    @Override
    public void startInitialisation(ExternalTerminal externalTerminal) {
        OpiDEService opiDeService = new OpiDEService();
        TerminalDelegate terminalDelegateImpl = delegationFactory.createPaymentAdministrationDelegate(Flow.INITIALISATION.description() + ":" + flowId);
        // Initialisation goes through OpiDEService with a terminal delegate rather than through
        // TerminalService.
        opiDeService.initialisation(externalTerminal, terminalDelegateImpl);
    }

    @Override
    public void startCardRead(ExternalTerminal externalTerminal, Money amount) {
        OpiDEService opiDeService = new OpiDEService();
        CardReadDelegate cardReadDelegate = delegationFactory.createCardReadDelegate("Card read:" + flowId);
        // The request asks for age verification with value "16/18" and extended verification
        // enabled.
        opiDeService.cardRead(externalTerminal, cardReadDelegate,
                CardReadRequest.builder()
                .ageVerification(AgeVerification.builder().value("16/18").extendedVerification(true).build())
                .build());

    }

    @Override
    public void startCardReadSecureID(ExternalTerminal externalTerminal, Money amount) {
        OpiDEService opiDeService = new OpiDEService();
        CardReadDelegate cardReadDelegate = delegationFactory.createCardReadDelegate("Card read with SecureId:" + flowId);
        // This variant sets the default hash algorithm and customer salt index "0-255" instead of
        // age verification; its label is a fixed text plus the flowId.
        opiDeService.cardRead(externalTerminal, cardReadDelegate,
                CardReadRequest.builder().hashAlgorithm(HashAlgorithm.DEFAULT).customerSaltIndex("0-255").build());
    }

    @Override
    public void performPeriodClosing(ExternalTerminal externalTerminal) {
        TerminalService terminalService = new TerminalService();
        TerminalDelegate handler = delegationFactory.createPaymentAdministrationDelegate(Flow.PERFORM_PERIOD_CLOSING.description() + ":" + flowId);
        terminalService.periodClosing(externalTerminal, handler);
    }

    @Override
    public void ticketReprintPeriodClosing(ExternalTerminal externalTerminal) {
        TerminalService terminalService = new TerminalService();
        TerminalDelegate handler = delegationFactory.createPaymentAdministrationDelegate(Flow.TICKET_REPRINT_PERIOD_CLOSING.description() + ":" + flowId);
        // Reprints the period closing ticket through TerminalService under its own
        // TICKET_REPRINT_PERIOD_CLOSING label.
        terminalService.ticketReprintPeriodClosing(externalTerminal, handler);
    }

    @Override
    public void getTransactionOverview(ExternalTerminal externalTerminal) {
        TerminalDelegate handler = delegationFactory.createPaymentAdministrationDelegate(Flow.TRANSACTION_OVERVIEW.description() + ":" + flowId);
        new TerminalService().transactionOverview(externalTerminal, handler);
    }

    @Override
    public void startStatus(ExternalTerminal externalTerminal) {
        TerminalDelegate handler = delegationFactory.createPaymentAdministrationDelegate(Flow.STATUS.description() + ":" + flowId);
        new TerminalService().getStatus(externalTerminal, handler);
    }

    @Override
    public void startRetrieveLastTicket(ExternalTerminal externalTerminal) {
        TerminalDelegate handler = delegationFactory.createPaymentAdministrationDelegate(Flow.RETRIEVE_LAST_TICKET.description() + ":" + flowId);
        new TerminalService().retrieveLastTicket(externalTerminal, handler);
    }

    @Override
    public void startRepeatLastMessage(ExternalTerminal externalTerminal) {
        // Repeat last message is labelled with the REPEAT_LAST_PAYMENT description and calls
        // repeatLastMessage.
        TerminalDelegate handler = delegationFactory.createPaymentAdministrationDelegate(Flow.REPEAT_LAST_PAYMENT.description() + ":" + flowId);
        new TerminalService().repeatLastMessage(externalTerminal, handler);
    }

    @Override
    public void startAbort(ExternalTerminal externalTerminal) {
        TerminalDelegate handler = delegationFactory.createPaymentAdministrationDelegate(Flow.ABORT.description() + ":" + flowId);
        // Abort is issued through PaymentService but reports through a terminal delegate.
        new PaymentService().abort(externalTerminal, handler);
    }

    @Override
    public void callTMS(ExternalTerminal externalTerminal, String customerData) {
        TerminalDelegate handler = delegationFactory.createPaymentAdministrationDelegate(Flow.CALLTMS.description() + ":" + flowId);
        // customerData is forwarded untouched as the third argument of the TMS call.
        new OpiDEService().callTMS(externalTerminal, handler, customerData);
    }

    @Override
    public void startFactoryReset(ExternalTerminal externalTerminal) {
        TerminalDelegate handler = delegationFactory.createPaymentAdministrationDelegate(Flow.FACTORY_RESET.description() + ":" + flowId);
        // Factory reset and the reset to factory settings below call two distinct OpiDEService
        // methods, each under its own label.
        new OpiDEService().factoryReset(externalTerminal, handler);
    }

    @Override
    public void startResetToFactorySettings(ExternalTerminal externalTerminal) {
        TerminalDelegate handler = delegationFactory.createPaymentAdministrationDelegate(Flow.RESET_TO_FACTORY_SETTINGS.description() + ":" + flowId);
        new OpiDEService().resetToFactorySettings(externalTerminal, handler);
    }

    @Override
    public void startServiceMenu(ExternalTerminal externalTerminal) {
        TerminalDelegate handler = delegationFactory.createPaymentAdministrationDelegate(Flow.SERVICE_MENU.description() + ":" + flowId);
        // Opens the terminal service menu through OpiDEService, reported through a terminal
        // delegate.
        new OpiDEService().startServiceMenu(externalTerminal, handler);
    }

    @Override
    public void oamServerApplications(ExternalTerminal externalTerminal) {
        TerminalDelegate handler = delegationFactory.createPaymentAdministrationDelegate(Flow.OAM_SERVER_APPLICATIONS.description() + ":" + flowId);
        // Same pattern as the other OpiDEService administration calls, under the
        // OAM_SERVER_APPLICATIONS label.
        new OpiDEService().oamServerApplications(externalTerminal, handler);
    }

    @Override
    public void startDiagnosis(ExternalTerminal externalTerminal, TerminalOperationType parameter) {
        TerminalDelegate handler = delegationFactory.createPaymentAdministrationDelegate(Flow.DIAGNOSIS.description() + ":" + flowId);
        // Diagnosis forwards the caller's TerminalOperationType to a generic terminal operation
        // request.
        new OpiDEService().terminalOperation(externalTerminal, handler, parameter);
    }

    @Override
    public void startConfigDataRetrieval(ExternalTerminal externalTerminal, TerminalAdministrationOperationType operation) {
        TerminalDelegate handler = delegationFactory.createPaymentAdministrationDelegate(Flow.CONFIG_DATA.description() + ":" + flowId);
        // Config data retrieval forwards the caller's administration operation type unchanged.
        new OpiDEService().terminalAdministrationOperation(externalTerminal, handler, operation);
    }

    @Override
    public void recoverPayment(ExternalTerminal externalTerminal, String recoveryId) {
        // The label is only the flow description, without the flowId suffix.
        TerminalDelegate handler = delegationFactory.createPaymentAdministrationDelegate(Flow.RECOVER_PAYMENT.description());
        new TerminalService().recoverPayment(externalTerminal, recoveryId, handler);
    }

    @Override
    public void authorisationByVoice(ExternalTerminal externalTerminal, Payment.Type type, Money amount,
                                     String transactionData) {
        // Held as PaymentApi, which PaymentService implements; the transactionData string is
        // carried as voiceReferralAID on a payment with the given type and amount.
        PaymentApi paymentApi = new PaymentService();
        PaymentDelegate handler = delegationFactory.createPaymentDelegate(Flow.AUTHORISATION_BY_VOICE.description());
        paymentApi.payment(externalTerminal, Payment.builder()
                        .type(type)
                        .amount(amount)
                        .voiceReferralAID(transactionData)
                        .posTimestamp(posTimestampFormatter.format(new Date()))
                        .build(),
                handler);
    }

    @Override
    public void startReadUID(ExternalTerminal externalTerminal) {
        // The only method here that uses a TokenDelegate; it calls readMifareUID on a new
        // TerminalService.
        final TokenDelegate handler = delegationFactory.createTokenDelegate(Flow.READ_UID.description() + ":" + flowId);
        final TerminalService terminalService = new TerminalService();
        terminalService.readMifareUID(externalTerminal, handler);
    }

    @Override
    public void terminalCommand(ExternalTerminal externalTerminal, TerminalCommandRequest terminalCommandRequest, Agent agent) {
        // Labelled with the TAXFREE description, with the caller's request and agent passed on
        // unchanged.
        TerminalDelegate handler = delegationFactory.createPaymentAdministrationDelegate(Flow.TAXFREE.description());
        new OpiDEService().terminalCommand(externalTerminal, handler, terminalCommandRequest, agent);
    }

    @Override
    public void checkPassword(ExternalTerminal externalTerminal) {
        TerminalDelegate handler = delegationFactory.createPaymentAdministrationDelegate(Flow.CHECK_PASSWORD.description());
        new OpiDEService().checkPassword(externalTerminal, handler);
    }

    @Override
    public void elmeVersionInfo(ExternalTerminal externalTerminal) {
        TerminalDelegate handler = delegationFactory.createPaymentAdministrationDelegate(Flow.ELME_VERSION_INFO.description());
        new OpiDEService().elmeVersionInfo(externalTerminal, handler);
    }

    @Override
    public void giftCardBalance(ExternalTerminal externalTerminal) {
        // The balance query sets only the type and timestamp, and no amount.
        Payment payment = Payment.builder()
                .type(Payment.Type.GIFT_CARD_BALANCE)
                .posTimestamp(posTimestampFormatter.format(new Date()))
                .build();
        PaymentDelegate handler = delegationFactory.createPaymentDelegate(Flow.GIFT_CARD_BALANCE.description());
        new PaymentService().payment(externalTerminal, payment, handler);
    }

    @Override
    public void giftCardActivation(ExternalTerminal externalTerminal, Money amount) {
        // Uses the ACTIVATE_RECHARGE_GIFT_CARD type with the caller's amount; the label carries no
        // flowId.
        Payment payment = Payment.builder()
                .amount(amount)
                .type(Payment.Type.ACTIVATE_RECHARGE_GIFT_CARD)
                .posTimestamp(posTimestampFormatter.format(new Date()))
                .build();
        PaymentDelegate handler = delegationFactory.createPaymentDelegate(Flow.GIFT_CARD_ACTIVATION.description());
        new PaymentService().payment(externalTerminal, payment, handler);
    }

    @Override
    public void startRepeatLastServiceMessage(ExternalTerminal externalTerminal) {
        TerminalDelegate handler = delegationFactory.createPaymentAdministrationDelegate(Flow.REPEAT_LAST_SERVICE_MESSAGE.description() + ":" + flowId);
        // Same pattern as startRepeatLastMessage but calls repeatLastServiceMessage under its own
        // label.
        new TerminalService().repeatLastServiceMessage(externalTerminal, handler);
    }

    @Override
    public void token(ExternalTerminal externalTerminal) {
        // The token is requested as a SALE of 0.00 EUR with the default hash algorithm; the amount
        // and currency are fixed here rather than taken from the caller.
        Payment payment = Payment.builder()
                .type(Payment.Type.SALE)
                .amount(new Money(new BigDecimal("0.00"), Currency.getInstance("EUR")))
                .hashAlgorithm(HashAlgorithm.DEFAULT)
                .posTimestamp(posTimestampFormatter.format(new Date()))
                .build();
        PaymentDelegate handler = delegationFactory.createPaymentDelegate(Flow.TOKEN.description() + ":" + flowId);
        new PaymentService().payment(externalTerminal, payment, handler);
    }

    @Override
    public void startRefundWithToken(ExternalTerminal externalTerminal, Payment.Type type, Money amount, String hashData) {
        // Adds the default hash algorithm and the caller's hashData to an otherwise ordinary type,
        // amount and timestamp payment.
        Payment payment = Payment.builder()
                .type(type)
                .amount(amount)
                .hashAlgorithm(HashAlgorithm.DEFAULT)
                .hashData(hashData)
                .posTimestamp(posTimestampFormatter.format(new Date()))
                .build();
        PaymentDelegate paymentDelegateImpl = delegationFactory.createPaymentDelegate(Flow.REFUND_WITH_TOKEN.description() + ":" + flowId);
        new PaymentService().payment(externalTerminal, payment, paymentDelegateImpl);
    }

    @Override
    public void login(ExternalTerminal externalTerminal) {
        TerminalDelegate terminalDelegate = delegationFactory.createPaymentAdministrationDelegate(Flow.LOGIN.description() + ":" + flowId);
        // Login goes through TerminalService with a terminal delegate labelled with the LOGIN
        // description and flowId.
        new TerminalService().login(externalTerminal, terminalDelegate);
    }

}
