/*
 * Result holds the outcome of a terminal request, marked as either a payment or an administration
 * result, with many optional parts such as errors, tokens, display and tunnel responses. Lombok
 * generates the builder, the constructor used by build() and fluent getters, so callers read
 * result.state() rather than getState(). The hand-written builder methods below set resultType
 * together with one related payload. Any field never set before build() stays null, so readers
 * must expect nulls.
 */
package eu.elnerex.mapi.opi.nl.domain;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.TransactionDeclineInformation;
import eu.elnerex.mapi.core.api.request.Flexo;
import eu.elnerex.mapi.core.api.request.TokenItem;
import eu.elnerex.mapi.core.api.response.TransactionOverview;
import eu.elnerex.mapi.core.api.response.result.DisplayResponse;
import eu.elnerex.mapi.core.api.response.result.OpenPreAuthorisation;
import eu.elnerex.mapi.core.api.response.result.TerminalConfiguration;
import eu.elnerex.mapi.core.api.response.result.TrackingToken;
import eu.elnerex.mapi.core.api.response.result.TunnelResponse;
import eu.elnerex.mapi.core.payment.AuthorisationResponse;
import eu.elnerex.mapi.core.payment.CardCircuits;
import eu.elnerex.mapi.core.payment.FlexoParameter;
import eu.elnerex.mapi.core.payment.preAuthorisation.PreAuthReferenceRequest;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

@Builder
@Getter
@Accessors(fluent = true)
public class Result {

    private String state;
    private ResultType resultType;
    private String terminalId;
    private PaymentDetails paymentDetails;
    /**
     * An administration result can carry an entire earlier Result here, set through the overload
     * that takes a Result, so a payment outcome can be reported inside it.
     */
    private Result lastPaymentResult;
    private TransactionOverview transactionOverview;
    private TerminalConfiguration terminalConfiguration;
    private List<OpenPreAuthorisation> openPreAuthorisations;
    private List<CardCircuits> cardCircuits;
    private TransactionDeclineInformation transactionDeclineInformation;
    private TrackingToken trackingToken;
    private DisplayResponse displayResponse;
    private AuthorisationResponse authorisationResponse;
    private String cardLanguageCode;
    private MAPIError error;
    private List<FlexoParameter> flexoParameters;
    private TunnelResponse tunnelResponse;
    private String requestId;
    private TokenItem tokenItem;
    private Flexo flexoResponse;
    private PreAuthReferenceRequest preAuthReference;

    /**
     * Declaring ResultBuilder by hand makes Lombok add its generated setters and build() to this
     * class rather than create its own. These methods can therefore assign the builder's fields,
     * which share the names of Result's fields.
     */
    public static class ResultBuilder {

        public ResultBuilder initialiseAsPaymentResult(PaymentDetails request) {
            this.resultType = ResultType.PAYMENT;
            this.paymentDetails = request;
            return this;
        }

        /**
         * Sets only the type, so paymentDetails keeps whatever was assigned earlier, or null.
         */
        public ResultBuilder initialiseAsPaymentResult() {
            this.resultType = ResultType.PAYMENT;
            return this;
        }

        /**
         * Each administration overload sets the type and one payload. Calling several overloads on
         * one builder keeps every payload, and the last initialiser called, payment or
         * administration, decides resultType.
         */
        public ResultBuilder initialiseAsAdministrationResult(Result lastPaymentResult) {
            this.resultType = ResultType.ADMINISTRATION;
            this.lastPaymentResult = lastPaymentResult;
            return this;
        }

        public ResultBuilder initialiseAsAdministrationResult(TransactionOverview transactionOverview) {
            this.resultType = ResultType.ADMINISTRATION;
            this.transactionOverview = transactionOverview;
            return this;
        }

        public ResultBuilder initialiseAsAdministrationResult(List<CardCircuits> cardCircuits) {
            this.resultType = ResultType.ADMINISTRATION;
            this.cardCircuits = cardCircuits;
            return this;
        }

        public ResultBuilder initialiseAsAdministrationResult() {
            this.resultType = ResultType.ADMINISTRATION;
            return this;
        }

        /**
         * Lombok also generates state(String) on this builder. Both methods assign the same field,
         * and the later call wins.
         */
        public ResultBuilder withState(String state) {
            this.state = state;
            return this;
        }

        public ResultBuilder withTrackingToken(TrackingToken trackingToken) {
            this.trackingToken = trackingToken;
            return this;
        }

        public ResultBuilder withDisplayResponse(DisplayResponse displayResponse) {
            this.displayResponse = displayResponse;
            return this;
        }

        public ResultBuilder withFlexoResponse(Flexo flexoResponse) {
            this.flexoResponse = flexoResponse;
            return this;
        }

        public ResultBuilder withTunnel(TunnelResponse tunnelResponse) {
            this.tunnelResponse = tunnelResponse;
            return this;
        }

        public ResultBuilder withTransactionDeclineInformation(TransactionDeclineInformation transactionDeclineInformation) {
            this.transactionDeclineInformation = transactionDeclineInformation;
            return this;
        }


        /**
         * Only the caller's list reference is stored here, not a copy.
         */
        public ResultBuilder withOpenPreAuthorisations(List<OpenPreAuthorisation> openPreAuthorisations) {
            this.openPreAuthorisations = openPreAuthorisations;
            return this;
        }
    }
}
