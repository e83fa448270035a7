/*
 * Holds the data of one card payment: identifiers of request, terminal and workstation, amount and
 * currency, acquirer and approval data, the card, three Boolean request flags, a reference number,
 * tokens and correlation ids. An instance is made by the all-argument constructor, by the nested
 * builder whose build passes its values to that constructor, or by fromCardServiceResponse, which
 * fills a blank instance field by field. Values are read back through accessor methods named after
 * the fields. There are no setters, so the fields change only inside this class, and any field not
 * supplied stays null.
 */
package eu.elnerex.mapi.opi.nl.domain;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.payment.AuthorisationResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.TerminalResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.TotalAmount;

import java.math.BigDecimal;

/**
 * Details of a payment, built directly or taken from a card service response.
 */
public class PaymentDetails {

	/**
	 * Every field starts as null and stays null unless a constructor argument, a builder value or
	 * a mapped response value supplies one. The three request flags use the Boolean wrapper, so an
	 * absent value stays null rather than false.
	 */
	private String requestId;
	private String stan;
	private String terminalId;
	private String currency;
	private BigDecimal amount;
	private String timestamp;
	private String acquirerId;
	private String acquirerBatch;
	private String merchantId;
	private PaymentCard paymentCard;
	private String approvalCode;
	private String workstationId;
	private Boolean requestCustomerSignature;
	private Boolean requestMerchantSignature;
	private Boolean requestCustomerIdentification;
	private String trxReferenceNumber;
	private String token;
	private String cardToken;
	private String hostCorrelationID;
	private String posCorrelationID;

	/**
	 * Gives a fresh, empty builder. The builder's constructor is package-private, so code outside
	 * this package gets builders only through this method.
	 */
	public static PaymentDetailsBuilder builder() {
		return new PaymentDetailsBuilder();
	}

	/**
	 * A blank instance, used by fromCardServiceResponse, which assigns the fields directly
	 * afterwards.
	 */
	public PaymentDetails() {
	}

	/**
	 * Parameter order must match the argument order in PaymentDetailsBuilder.build. Many
	 * neighbouring parameters are Strings, so swapping two of them would still compile but would
	 * mix up their values.
	 */
	public PaymentDetails(String requestId, String stan, String terminalId, String currency, BigDecimal amount,
			String timestamp, String acquirerId, String acquirerBatch, String merchantId, PaymentCard paymentCard,
			String approvalCode, String workstationId, Boolean requestCustomerSignature,
			Boolean requestMerchantSignature, Boolean requestCustomerIdentification, String trxReferenceNumber,
			String token, String cardToken, String hostCorrelationID, String posCorrelationID) {
		this.requestId = requestId;
		this.stan = stan;
		this.terminalId = terminalId;
		this.currency = currency;
		this.amount = amount;
		this.timestamp = timestamp;
		this.acquirerId = acquirerId;
		this.acquirerBatch = acquirerBatch;
		this.merchantId = merchantId;
		this.paymentCard = paymentCard;
		this.approvalCode = approvalCode;
		this.workstationId = workstationId;
		this.requestCustomerSignature = requestCustomerSignature;
		this.requestMerchantSignature = requestMerchantSignature;
		this.requestCustomerIdentification = requestCustomerIdentification;
		this.trxReferenceNumber = trxReferenceNumber;
		this.token = token;
		this.cardToken = cardToken;
		this.hostCorrelationID = hostCorrelationID;
		this.posCorrelationID = posCorrelationID;
	}

	public String requestId() {
		return this.requestId;
	}

	public String stan() {
		return this.stan;
	}

	public String terminalId() {
		return this.terminalId;
	}

	public String currency() {
		return this.currency;
	}

	public BigDecimal amount() {
		return this.amount;
	}

	public String timestamp() {
		return this.timestamp;
	}

	public String acquirerId() {
		return this.acquirerId;
	}

	public String acquirerBatch() {
		return this.acquirerBatch;
	}

	public String merchantId() {
		return this.merchantId;
	}

	public PaymentCard paymentCard() {
		return this.paymentCard;
	}

	public String approvalCode() {
		return this.approvalCode;
	}

	public String workstationId() {
		return this.workstationId;
	}

	public Boolean requestCustomerSignature() {
		return this.requestCustomerSignature;
	}

	public Boolean requestMerchantSignature() {
		return this.requestMerchantSignature;
	}

	public Boolean requestCustomerIdentification() {
		return this.requestCustomerIdentification;
	}

	public String trxReferenceNumber() {
		return this.trxReferenceNumber;
	}

	public String token() {
		return this.token;
	}

	public String cardToken() {
		return this.cardToken;
	}

	public String hostCorrelationID() {
		return this.hostCorrelationID;
	}

	public String posCorrelationID() {
		return this.posCorrelationID;
	}

	/**
	 * Copies requestId and workstationId unconditionally, then copies each further group only when
	 * its section of the response is present. acquirerId, merchantId, token and cardToken are
	 * never set on this path, so they are always null here. A null argument fails with a
	 * NullPointerException on the first call.
	 */
	public static PaymentDetails fromCardServiceResponse(CardServiceResponse cardServiceResponse) {
		PaymentDetails paymentDetails = new PaymentDetails();
		paymentDetails.requestId = cardServiceResponse.requestId();
		paymentDetails.workstationId = cardServiceResponse.workstationId();
		
		TerminalResponse terminal = cardServiceResponse.terminal();
		// Without a terminal section, stan and terminalId stay null while the other mapping goes
		// on.
		if (terminal!=null) {
			paymentDetails.stan = terminal.stan();
			paymentDetails.terminalId = terminal.terminalId();		
		}
		// Without a tender, currency, amount, all authorisation data, the card and both
		// correlation ids stay null.
		if (cardServiceResponse.tender() != null) {
			TotalAmount totalAmount = cardServiceResponse.tender().totalAmount();
			// Currency and amount come as a pair from the same totals object, so they are either
			// both copied or both left null.
			if (totalAmount != null) {
				paymentDetails.currency = totalAmount.currency();
				paymentDetails.amount = totalAmount.amount();
			}

			AuthorisationResponse response = cardServiceResponse.tender().authorisationResponse();

			// The authorisation data is optional inside the tender. When it is missing, timestamp,
			// acquirerBatch, approvalCode, paymentCard, trxReferenceNumber and the three flags
			// stay null.
			if (response != null) {
				paymentDetails.timestamp = response.timestamp();
				paymentDetails.acquirerBatch = response.acquirerBatch();
				paymentDetails.approvalCode = response.approvalCode();
				// The card is built only from the card circuit and the masked card number, which
				// goes into the card's pan. Any other card data is not taken from this response.
				paymentDetails.paymentCard = PaymentCard.builder()
						.cardCircuit(response.cardCircuit())
						.pan(response.maskedCardNumber())
						.build();
				paymentDetails.trxReferenceNumber = response.trxReferenceNumber();
				// Signature and identification requests are only taken over when repeating the last message
				if (RequestType.REPEAT_LAST_MESSAGE.equals(cardServiceResponse.requestType())) {
					// Because equals is called on the constant, a null request type counts as no
					// match instead of throwing. For that case and for every other request type,
					// these three flags stay null rather than false.
					paymentDetails.requestCustomerIdentification = response.requestCustomerIdentification();
					paymentDetails.requestMerchantSignature = response.requestMerchantSignature();
					paymentDetails.requestCustomerSignature = response.requestCustomerSignature();
				}
			}
			// Both correlation ids are read from the tender even when its totals or authorisation
			// response are missing.
			paymentDetails.hostCorrelationID = cardServiceResponse.tender().hostCorrelationID();
			paymentDetails.posCorrelationID = cardServiceResponse.tender().posCorrelationID();
		}
		return paymentDetails;
	}

	/**
	 * A mutable collector for the same twenty values as PaymentDetails. Each setter stores one
	 * value and returns the same builder so calls can be chained. Any value never set reaches
	 * build as null.
	 */
	public static class PaymentDetailsBuilder {
		private String requestId;
		private String stan;
		private String terminalId;
		private String currency;
		private BigDecimal amount;
		private String timestamp;
		private String acquirerId;
		private String acquirerBatch;
		private String merchantId;
		private PaymentCard paymentCard;
		private String approvalCode;
		private String workstationId;
		private Boolean requestCustomerSignature;
		private Boolean requestMerchantSignature;
		private Boolean requestCustomerIdentification;
		private String trxReferenceNumber;
		private String token;
		private String cardToken;
		private String hostCorrelationID;
		private String posCorrelationID;

		/**
		 * Package-private, so callers outside this package must go through
		 * PaymentDetails.builder().
		 */
		PaymentDetailsBuilder() {
		}

		/**
		 * The setters check nothing. Calling the same setter again overwrites the earlier value,
		 * and passing null clears it.
		 */
		public PaymentDetailsBuilder acquirerBatch(String acquirerBatch) {
			this.acquirerBatch = acquirerBatch;
			return this;
		}

		public PaymentDetailsBuilder acquirerId(String acquirerId) {
			this.acquirerId = acquirerId;
			return this;
		}

		public PaymentDetailsBuilder amount(BigDecimal amount) {
			this.amount = amount;
			return this;
		}

		public PaymentDetailsBuilder approvalCode(String approvalCode) {
			this.approvalCode = approvalCode;
			return this;
		}

		/**
		 * Each call creates a new PaymentDetails from the builder's current values. Later setter
		 * calls change only the objects built after them, not ones already returned. The arguments
		 * are positional and must follow the constructor's parameter order exactly.
		 */
		public PaymentDetails build() {
			return new PaymentDetails(this.requestId, this.stan, this.terminalId, this.currency, this.amount,
					this.timestamp, this.acquirerId, this.acquirerBatch, this.merchantId, this.paymentCard,
					this.approvalCode, this.workstationId, this.requestCustomerSignature, this.requestMerchantSignature,
					this.requestCustomerIdentification, this.trxReferenceNumber, this.token, this.cardToken,
					this.hostCorrelationID, this.posCorrelationID);
		}

		public PaymentDetailsBuilder cardToken(String cardToken) {
			this.cardToken = cardToken;
			return this;
		}

		public PaymentDetailsBuilder currency(String currency) {
			this.currency = currency;
			return this;
		}

		public PaymentDetailsBuilder hostCorrelationID(String hostCorrelationID) {
			this.hostCorrelationID = hostCorrelationID;
			return this;
		}

		public PaymentDetailsBuilder merchantId(String merchantId) {
			this.merchantId = merchantId;
			return this;
		}

		/**
		 * The card object is stored as given, and the same reference is later handed to the built
		 * PaymentDetails.
		 */
		public PaymentDetailsBuilder paymentCard(PaymentCard paymentCard) {
			this.paymentCard = paymentCard;
			return this;
		}

		public PaymentDetailsBuilder posCorrelationID(String posCorrelationID) {
			this.posCorrelationID = posCorrelationID;
			return this;
		}

		public PaymentDetailsBuilder requestCustomerIdentification(Boolean requestCustomerIdentification) {
			this.requestCustomerIdentification = requestCustomerIdentification;
			return this;
		}

		public PaymentDetailsBuilder requestCustomerSignature(Boolean requestCustomerSignature) {
			this.requestCustomerSignature = requestCustomerSignature;
			return this;
		}

		public PaymentDetailsBuilder requestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public PaymentDetailsBuilder requestMerchantSignature(Boolean requestMerchantSignature) {
			this.requestMerchantSignature = requestMerchantSignature;
			return this;
		}

		public PaymentDetailsBuilder stan(String stan) {
			this.stan = stan;
			return this;
		}

		public PaymentDetailsBuilder terminalId(String terminalId) {
			this.terminalId = terminalId;
			return this;
		}

		public PaymentDetailsBuilder timestamp(String timestamp) {
			this.timestamp = timestamp;
			return this;
		}

		@Override
		public String toString() {
			// Lists every builder value, including token and cardToken, in field order. Unset
			// values print as null through string concatenation, so this never throws on missing
			// values.
			return "PaymentDetails.PaymentDetailsBuilder(requestId=" + this.requestId + ", stan=" + this.stan
					+ ", terminalId=" + this.terminalId + ", currency=" + this.currency + ", amount=" + this.amount
					+ ", timestamp=" + this.timestamp + ", acquirerId=" + this.acquirerId + ", acquirerBatch="
					+ this.acquirerBatch + ", merchantId=" + this.merchantId + ", paymentCard=" + this.paymentCard
					+ ", approvalCode=" + this.approvalCode + ", workstationId=" + this.workstationId
					+ ", requestCustomerSignature=" + this.requestCustomerSignature + ", requestMerchantSignature="
					+ this.requestMerchantSignature + ", requestCustomerIdentification="
					+ this.requestCustomerIdentification + ", trxReferenceNumber=" + this.trxReferenceNumber
					+ ", token=" + this.token + ", cardToken=" + this.cardToken + ", hostCorrelationID="
					+ this.hostCorrelationID + ", posCorrelationID=" + this.posCorrelationID + ")";
		}

		/**
		 * The token is carried only through the builder or the constructor, because
		 * fromCardServiceResponse never fills it.
		 */
		public PaymentDetailsBuilder token(String token) {
			this.token = token;
			return this;
		}

		public PaymentDetailsBuilder trxReferenceNumber(String trxReferenceNumber) {
			this.trxReferenceNumber = trxReferenceNumber;
			return this;
		}

		/**
		 * This is the last setter, and the setters appear in alphabetical order. Adding a field
		 * means adding it here, in the field list, in build and toString, in the PaymentDetails
		 * constructor and accessors, and in the mapping if a response carries it.
		 */
		public PaymentDetailsBuilder workstationId(String workstationId) {
			this.workstationId = workstationId;
			return this;
		}
	}
}
