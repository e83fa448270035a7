/*
 * Turns any terminal answer type into a Result. An implementor overrides overallResult and the
 * getters its message carries; every other getter returns null. copyTo copies the general getters
 * onto any Result subclass, and the payment getters from amount to token are left to
 * PaymentResult.from. copyTo does not pass on terminalState, cardReadingState, elmeErrorText,
 * elmeErrorCode or configData, so they can be read only from the answer itself.
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.Result;
import eu.elnerex.mapi.core.api.PasswordCheck;
import eu.elnerex.mapi.core.api.PasswordLevel;
import eu.elnerex.mapi.core.api.response.result.ConfigData;
import eu.elnerex.mapi.core.api.response.result.ElmeVersionInfo;
import eu.elnerex.mapi.core.api.response.result.ReconciliationResponse;
import eu.elnerex.mapi.core.api.response.result.TerminalConfiguration;
import eu.elnerex.mapi.core.api.response.result.TerminalState;
import eu.elnerex.mapi.core.api.response.result.privateData.DefaultPrivateData;
import eu.elnerex.mapi.core.requests.ResultState;

import java.util.List;

/**
 * A terminal's answer that a Result (administration or payment result) is made from. An answer
 * gives what it carries; the rest stays null.
 */
public interface PaymentResultConvertible {

    /**
     * The only method without a default; copyTo makes its value the result's state.
     */
    ResultState overallResult();

    /**
     * Each default returns null, and copyTo hands those nulls to the result's setters like any
     * other value.
     */
    default String requestId() { return null; }
    default OriginalHeader originalHeader() { return null; }
    default TerminalState terminalState() { return null; }
    default String cardReadingState() { return null; }
    default String elmeErrorText() { return null; }
    default String elmeErrorCode() { return null; }
    default String errorCode() { return null; }
    default String errorText() { return null; }
    default List<String> oamServerApplications() { return null; }
    default List<DefaultPrivateData> privateDataResponse() { return null; }
    default List<CardCircuits> cardCircuits() { return null; }
    default List<RequestType> requestTypes() { return null; }
    default Boolean cashbackPossible() { return null; }
    default String terminalId() { return null; }
    default ConfigData configData() { return null; }
    default ReconciliationResponse reconciliation() { return null; }
    default PasswordLevel passwordLevel() { return null; }
    default PasswordCheck passwordCheck() { return null; }
    default ElmeVersionInfo elmeVersionInfo() { return null; }
    default String serialNumber() { return null; }
    default Boolean merchantReferenceNumber() { return null; }
    default Boolean regularCustomer() { return null; }
    default String timestamp() { return null; }
    default List<String> accounts() { return null; }
    default TerminalConfiguration terminalConfiguration() { return null; }

    // what a payment answer carries besides
    default Money amount() { return null; }
    /**
     * The fields from amount above down to token are read only by PaymentResult.from, never by
     * copyTo.
     */
    default String approvalCode() { return null; }
    default String paymentSTAN() { return null; }
    default String acquirerId() { return null; }
    default PaymentCard card() { return null; }
    default String receiptNumber() { return null; }
    default String merchantId() { return null; }
    default String cardHolderAuthentication() { return null; }
    default String authorisationType() { return null; }
    default String actionCode() { return null; }
    default String returnCode() { return null; }
    default String answerCode() { return null; }
    default String workstationId() { return null; }
    default String trxReferenceNumber() { return null; }
    default String token() { return null; }

    /** Copies the answer's fields onto result, its state being the answer's overall result. */
    default <T extends Result> T copyTo(T result) {
        // The state is set from the answer whatever the result held before. This is why
        // CardReaderResult.success and failure both end with the answer's state, for example
        // FAILURE from either one.
        result.state(overallResult());
        result.requestId(requestId());
        result.originalHeader(originalHeader());
        result.errorCode(errorCode());
        result.errorText(errorText());
        result.terminalId(terminalId());
        result.terminalConfiguration(terminalConfiguration());
        result.oamServerApplications(oamServerApplications());
        result.cardCircuits(cardCircuits());
        result.requestTypes(requestTypes());
        // The answer's reconciliation getter feeds the result's reconciliationResponse field.
        result.reconciliationResponse(reconciliation());
        result.passwordLevel(passwordLevel());
        result.passwordCheck(passwordCheck());
        result.elmeVersionInfo(elmeVersionInfo());
        result.cashbackPossible(cashbackPossible());
        result.serialNumber(serialNumber());
        result.merchantReferenceNumber(merchantReferenceNumber());
        result.regularCustomer(regularCustomer());
        result.timestamp(timestamp());
        result.accounts(accounts());
        result.privateDataResponse(privateDataResponse());
        // The same object comes back typed as T, so a factory gets its own Result subclass without
        // a cast. Fields that copyTo does not touch, such as PaymentResult's payment fields, keep
        // their values.
        return result;
    }
}
