/*
 * Holds the parameters of one payment terminal request as a value object that is created only
 * through its nested builder. Callers get a builder from builder(), chain setters that each store
 * one value and return the builder, then call build(), which passes the builder to the protected
 * constructor. The constructor copies every builder field, rejects a missing type, creates a
 * request id when none was given, and defaults the socket mode to SINGLE. After construction the
 * object exposes its state through accessors named after the fields. It also offers one rule
 * check: whether a type that needs an amount lacks a positive one.
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.request.AgeVerification;
import eu.elnerex.mapi.core.api.request.CardCircuitCollectionRequest;
import eu.elnerex.mapi.core.api.request.CardInformation;
import eu.elnerex.mapi.core.payment.eReceipt.EReceiptAdditionalTextRequest;
import eu.elnerex.mapi.core.payment.receipt.AdditionalReceiptTextRequest;
import eu.elnerex.mapi.core.util.Id;

import hidden.net.jcip.annotations.Immutable;

import java.math.BigDecimal;
import java.util.List;

/**
 * Instances come only from a builder, because the constructor is protected and the only concrete
 * builder shown is private. Most fields are final and have no setters, so values read through the
 * accessors stay as the builder held them at build time.
 */
@Immutable
public class Payment {
	/**
	 * Taken from the builder when requestId(...) was called, even with null. Otherwise it is
	 * filled by Id.generate() during construction. Both requestId() and id() return this field.
	 */
	private String requestId;
	/**
	 * Never null on a built object, because both the builder setter and the constructor throw
	 * NullPointerException for a null type.
	 */
	private final Type type;
	private final Money amount;
	private final Money tipAmount;
	private final Money cashBackAmount;
	private final String transactionId;
	private final String lastReceiptNumber;
	private final String merchantReference;
	private final String merchantReferenceIdentifier;
	private final String approvalCode;
	private final RequestType originalTransactionRequestType;
	private final String additionalHostData;
	/**
	 * Holds SINGLE unless the builder's socketMode(...) was called, in which case it holds
	 * whatever was passed, null included.
	 */
	private SocketMode socketMode;
	private final CardCircuit cardCircuit;
	private final List<EReceiptAdditionalTextRequest> eReceiptAdditionalTextRequestList;
	private final List<AdditionalReceiptTextRequest> additionalReceiptTextRequestList;
	private final GermanEichrecht germanEichrecht;
	private final String posTimestamp;
	private final CardInformation cardInformation;
	private final String voiceReferralAID;
	private final String paymentCorrelationId;
	private final CardCircuitCollectionRequest cardCircuitCollectionRequest;
	private final Integer referenceNumber;
	private final String token;
	private final Boolean sendDigitalReceiptURL;
	@Deprecated
	private final ReceiptMode receiptMode;
	private AgeVerification ageVerification;
	private HashAlgorithm hashAlgorithm;
	private String customerSaltIndex;
	private String hashData;
	private String account;
	/**
	 * A primitive, so it reads false when the builder setter was never called.
	 */
	private boolean supportOfPartialApproval;
	private String acquirerDiscretionaryData;
	private String myCCVShopLocationId;

	/**
	 * checkAmountNotNullAndPositive exempts three of these constants from the amount rule: VOID,
	 * GIFT_CARD_BALANCE and ACTIVATE_RECHARGE_GIFT_CARD. Every other type, such as SALE or REFUND,
	 * needs a positive amount.
	 */
	public enum Type {
		SALE, REFUND, PREAUTHORIZATION, EXTENDED_PREAUTHORIZATION, FINANCIAL_ADVICE, EXTENDED_FINANCIAL_ADVICE, CARD_CIRCUIT, VOID, RESERVATION, AUTHORISATION_BY_VOICE, AUTHORISE, CAPTURE, GIFT_CARD_BALANCE, ACTIVATE_RECHARGE_GIFT_CARD, ACCOUNT_VERIFICATION;
	}

	/**
	 * Supplies the socket mode default. The constructor calls it only when the builder's
	 * socketModeSet flag is false, so the default cannot override a value the caller chose
	 * explicitly.
	 */
	private static SocketMode defaultSocketMode() {
		return SocketMode.SINGLE;
	}

	/**
	 * Copies the builder's state field by field. The builder keeps its values afterwards and may
	 * be reused to build further objects.
	 */
	@java.lang.SuppressWarnings("all")
	protected Payment(final PaymentBuilder<?, ?> b) {
		// Id.generate() runs inside the constructor, not in the builder. A builder without
		// requestId(...) therefore gets a fresh generate call on every build(). A builder with
		// requestId(...) reuses the stored value, even when that value is null.
		this.requestId = b.requestIdSet ? b.requestIdValue : Id.generate();
		// Repeats the builder's null check because the builder's type field starts as null.
		// Calling build() without ever calling type(...) would otherwise produce a Payment with no
		// type.
		if (b.type == null) {
			throw new java.lang.NullPointerException("type is marked non-null but is null");
		}
		this.type = b.type;
		this.amount = b.amount;
		this.tipAmount = b.tipAmount;
		this.cashBackAmount = b.cashBackAmount;
		this.transactionId = b.transactionId;
		this.lastReceiptNumber = b.lastReceiptNumber;
		this.merchantReference = b.merchantReference;
		this.merchantReferenceIdentifier = b.merchantReferenceIdentifier;
		this.approvalCode = b.approvalCode;
		this.originalTransactionRequestType = b.originalTransactionRequestType;
		this.additionalHostData = b.additionalHostData;
		// Example: a builder that never called socketMode(...) yields SINGLE. A builder that
		// called socketMode(null) yields null, because the flag and not the value decides.
		this.socketMode = b.socketModeSet ? b.socketModeValue : defaultSocketMode();
		this.cardCircuit = b.cardCircuit;
		// Both receipt-text lists are stored as the same references the builder holds, and their
		// accessors return those references unchanged.
		this.eReceiptAdditionalTextRequestList = b.eReceiptAdditionalTextRequestList;
		this.additionalReceiptTextRequestList = b.additionalReceiptTextRequestList;
		this.germanEichrecht = b.germanEichrecht;
		this.posTimestamp = b.posTimestamp;
		this.cardInformation = b.cardInformation;
		this.voiceReferralAID = b.voiceReferralAID;
		this.paymentCorrelationId = b.paymentCorrelationId;
		this.cardCircuitCollectionRequest = b.cardCircuitCollectionRequest;
		this.referenceNumber = b.referenceNumber;
		this.token = b.token;
		this.sendDigitalReceiptURL = b.sendDigitalReceiptURL;
		this.receiptMode = b.receiptMode;
		this.ageVerification = b.ageVerification;
		this.hashAlgorithm = b.hashAlgorithm;
		this.customerSaltIndex = b.customerSaltIndex;
		this.hashData = b.hashData;
		this.account = b.account;
		this.supportOfPartialApproval = b.supportOfPartialApproval;
		this.acquirerDiscretionaryData = b.acquirerDiscretionaryData;
		this.myCCVShopLocationId = b.myCCVShopLocationId;
	}

	/**
	 * The wildcard return type hides the concrete builder class. Callers can chain setters and
	 * call build(), which returns a Payment.
	 */
	@java.lang.SuppressWarnings("all")
	public static PaymentBuilder<?, ?> builder() {
		return new PaymentBuilderImpl();
	}

	@java.lang.Override
	@java.lang.SuppressWarnings("all")
	public java.lang.String toString() {
		// Reads every value through its accessor, in field declaration order. A null field appears
		// as the text null.
		return "Payment(requestId=" + this.requestId() + ", type=" + this.type() + ", amount=" + this.amount() + ", tipAmount=" + this.tipAmount() + ", cashBackAmount=" + this.cashBackAmount() + ", transactionId=" + this.transactionId() + ", lastReceiptNumber=" + this.lastReceiptNumber() + ", merchantReference=" + this.merchantReference() + ", merchantReferenceIdentifier=" + this.merchantReferenceIdentifier() + ", approvalCode=" + this.approvalCode() + ", originalTransactionRequestType=" + this.originalTransactionRequestType() + ", additionalHostData=" + this.additionalHostData() + ", socketMode=" + this.socketMode() + ", cardCircuit=" + this.cardCircuit() + ", eReceiptAdditionalTextRequestList=" + this.eReceiptAdditionalTextRequestList() + ", additionalReceiptTextRequestList=" + this.additionalReceiptTextRequestList() + ", germanEichrecht=" + this.germanEichrecht() + ", posTimestamp=" + this.posTimestamp() + ", cardInformation=" + this.cardInformation() + ", voiceReferralAID=" + this.voiceReferralAID() + ", paymentCorrelationId=" + this.paymentCorrelationId() + ", cardCircuitCollectionRequest=" + this.cardCircuitCollectionRequest() + ", referenceNumber=" + this.referenceNumber() + ", token=" + this.token() + ", sendDigitalReceiptURL=" + this.sendDigitalReceiptURL() + ", receiptMode=" + this.receiptMode() + ", ageVerification=" + this.ageVerification() + ", hashAlgorithm=" + this.hashAlgorithm() + ", customerSaltIndex=" + this.customerSaltIndex() + ", hashData=" + this.hashData() + ", account=" + this.account() + ", supportOfPartialApproval=" + this.supportOfPartialApproval() + ", acquirerDiscretionaryData=" + this.acquirerDiscretionaryData() + ", myCCVShopLocationId=" + this.myCCVShopLocationId() + ")";
	}

	// True when the payment type needs an amount and the amount is missing or not above zero
	public boolean checkAmountNotNullAndPositive() {
		// Trace: type SALE with amount 0.00 makes compareTo return 0, so the result is true.
		// REFUND with 5.00 gives 1, so the result is false. VOID with a null amount stops at the
		// first test and gives false. BigDecimal.compareTo ignores scale, so 0 and 0.00 both count
		// as zero.
		return !Type.VOID.equals(this.type()) && !Type.GIFT_CARD_BALANCE.equals(this.type())
				&& !Type.ACTIVATE_RECHARGE_GIFT_CARD.equals(this.type())
				&& (this.amount() == null || this.amount().value() == null
						|| this.amount().value().compareTo(BigDecimal.ZERO) <= 0);
	}

	@java.lang.SuppressWarnings("all")
	public String requestId() {
		return this.requestId;
	}

	@java.lang.SuppressWarnings("all")
	public Type type() {
		return this.type;
	}

	@java.lang.SuppressWarnings("all")
	public Money amount() {
		return this.amount;
	}

	@java.lang.SuppressWarnings("all")
	public Money tipAmount() {
		return this.tipAmount;
	}

	@java.lang.SuppressWarnings("all")
	public Money cashBackAmount() {
		return this.cashBackAmount;
	}

	@java.lang.SuppressWarnings("all")
	public String transactionId() {
		return this.transactionId;
	}

	@java.lang.SuppressWarnings("all")
	public String lastReceiptNumber() {
		return this.lastReceiptNumber;
	}

	@java.lang.SuppressWarnings("all")
	public String merchantReference() {
		return this.merchantReference;
	}

	@java.lang.SuppressWarnings("all")
	public String merchantReferenceIdentifier() {
		return this.merchantReferenceIdentifier;
	}

	@java.lang.SuppressWarnings("all")
	public String approvalCode() {
		return this.approvalCode;
	}

	@java.lang.SuppressWarnings("all")
	public RequestType originalTransactionRequestType() {
		return this.originalTransactionRequestType;
	}

	@java.lang.SuppressWarnings("all")
	public String additionalHostData() {
		return this.additionalHostData;
	}

	@java.lang.SuppressWarnings("all")
	public SocketMode socketMode() {
		return this.socketMode;
	}

	@java.lang.SuppressWarnings("all")
	public CardCircuit cardCircuit() {
		return this.cardCircuit;
	}

	@java.lang.SuppressWarnings("all")
	public List<EReceiptAdditionalTextRequest> eReceiptAdditionalTextRequestList() {
		return this.eReceiptAdditionalTextRequestList;
	}

	@java.lang.SuppressWarnings("all")
	public List<AdditionalReceiptTextRequest> additionalReceiptTextRequestList() {
		return this.additionalReceiptTextRequestList;
	}

	@java.lang.SuppressWarnings("all")
	public GermanEichrecht germanEichrecht() {
		return this.germanEichrecht;
	}

	@java.lang.SuppressWarnings("all")
	public String posTimestamp() {
		return this.posTimestamp;
	}

	@java.lang.SuppressWarnings("all")
	public CardInformation cardInformation() {
		return this.cardInformation;
	}

	@java.lang.SuppressWarnings("all")
	public String voiceReferralAID() {
		return this.voiceReferralAID;
	}

	@java.lang.SuppressWarnings("all")
	public String paymentCorrelationId() {
		return this.paymentCorrelationId;
	}

	@java.lang.SuppressWarnings("all")
	public CardCircuitCollectionRequest cardCircuitCollectionRequest() {
		return this.cardCircuitCollectionRequest;
	}

	@java.lang.SuppressWarnings("all")
	public Integer referenceNumber() {
		return this.referenceNumber;
	}

	@java.lang.SuppressWarnings("all")
	public String token() {
		return this.token;
	}

	@java.lang.SuppressWarnings("all")
	public Boolean sendDigitalReceiptURL() {
		return this.sendDigitalReceiptURL;
	}

	@Deprecated
	@java.lang.SuppressWarnings("all")
	public ReceiptMode receiptMode() {
		return this.receiptMode;
	}

	@java.lang.SuppressWarnings("all")
	public AgeVerification ageVerification() {
		return this.ageVerification;
	}

	@java.lang.SuppressWarnings("all")
	public HashAlgorithm hashAlgorithm() {
		return this.hashAlgorithm;
	}

	@java.lang.SuppressWarnings("all")
	public String customerSaltIndex() {
		return this.customerSaltIndex;
	}

	@java.lang.SuppressWarnings("all")
	public String hashData() {
		return this.hashData;
	}

	@java.lang.SuppressWarnings("all")
	public String account() {
		return this.account;
	}

	@java.lang.SuppressWarnings("all")
	public boolean supportOfPartialApproval() {
		return this.supportOfPartialApproval;
	}

	@java.lang.SuppressWarnings("all")
	public String acquirerDiscretionaryData() {
		return this.acquirerDiscretionaryData;
	}

	@java.lang.SuppressWarnings("all")
	public String myCCVShopLocationId() {
		return this.myCCVShopLocationId;
	}

	/**
	 * Returns the same reference as eReceiptAdditionalTextRequestList(), under a second name.
	 */
	public List<EReceiptAdditionalTextRequest> eReceiptAdditionalTextRequests() {
		return this.eReceiptAdditionalTextRequestList;
	}

	/**
	 * Returns the requestId field under a second name, so it equals requestId() on the same
	 * object.
	 */
	public String id() {
		return this.requestId;
	}

	/**
	 * C is the type that build() returns and B is the concrete builder type. Because of B, every
	 * setter returns the caller's own builder type through self(), so chaining keeps
	 * subclass-specific setters in view. A subclass of Payment can extend this builder and pass
	 * itself to the protected constructor.
	 */
	@java.lang.SuppressWarnings("all")
	public static abstract class PaymentBuilder<C extends Payment, B extends PaymentBuilder<C, B>> {
		/**
		 * The value and flag pair lets the constructor tell "never set" apart from "set to null":
		 * only the first case triggers Id.generate().
		 */
		@java.lang.SuppressWarnings("all")
		private String requestIdValue;
		@java.lang.SuppressWarnings("all")
		private boolean requestIdSet;
		/**
		 * Starts as null. The setter rejects null, but build() still reaches the constructor check
		 * if type(...) was never called.
		 */
		@java.lang.SuppressWarnings("all")
		private Type type;
		@java.lang.SuppressWarnings("all")
		private Money amount;
		@java.lang.SuppressWarnings("all")
		private Money tipAmount;
		@java.lang.SuppressWarnings("all")
		private Money cashBackAmount;
		@java.lang.SuppressWarnings("all")
		private String transactionId;
		@java.lang.SuppressWarnings("all")
		private String lastReceiptNumber;
		@java.lang.SuppressWarnings("all")
		private String merchantReference;
		@java.lang.SuppressWarnings("all")
		private String merchantReferenceIdentifier;
		@java.lang.SuppressWarnings("all")
		private String approvalCode;
		@java.lang.SuppressWarnings("all")
		private RequestType originalTransactionRequestType;
		@java.lang.SuppressWarnings("all")
		private String additionalHostData;
		/**
		 * Works like the requestId pair: the flag, not the value, decides whether the SINGLE
		 * default applies.
		 */
		@java.lang.SuppressWarnings("all")
		private SocketMode socketModeValue;
		@java.lang.SuppressWarnings("all")
		private boolean socketModeSet;
		@java.lang.SuppressWarnings("all")
		private CardCircuit cardCircuit;
		@java.lang.SuppressWarnings("all")
		private List<EReceiptAdditionalTextRequest> eReceiptAdditionalTextRequestList;
		@java.lang.SuppressWarnings("all")
		private List<AdditionalReceiptTextRequest> additionalReceiptTextRequestList;
		@java.lang.SuppressWarnings("all")
		private GermanEichrecht germanEichrecht;
		@java.lang.SuppressWarnings("all")
		private String posTimestamp;
		@java.lang.SuppressWarnings("all")
		private CardInformation cardInformation;
		@java.lang.SuppressWarnings("all")
		private String voiceReferralAID;
		@java.lang.SuppressWarnings("all")
		private String paymentCorrelationId;
		@java.lang.SuppressWarnings("all")
		private CardCircuitCollectionRequest cardCircuitCollectionRequest;
		@java.lang.SuppressWarnings("all")
		private Integer referenceNumber;
		@java.lang.SuppressWarnings("all")
		private String token;
		@java.lang.SuppressWarnings("all")
		private Boolean sendDigitalReceiptURL;
		@java.lang.SuppressWarnings("all")
		private ReceiptMode receiptMode;
		@java.lang.SuppressWarnings("all")
		private AgeVerification ageVerification;
		@java.lang.SuppressWarnings("all")
		private HashAlgorithm hashAlgorithm;
		@java.lang.SuppressWarnings("all")
		private String customerSaltIndex;
		@java.lang.SuppressWarnings("all")
		private String hashData;
		@java.lang.SuppressWarnings("all")
		private String account;
		/**
		 * A primitive that defaults to false, matching the Payment field when the setter is not
		 * used.
		 */
		@java.lang.SuppressWarnings("all")
		private boolean supportOfPartialApproval;
		@java.lang.SuppressWarnings("all")
		private String acquirerDiscretionaryData;
		@java.lang.SuppressWarnings("all")
		private String myCCVShopLocationId;

		@java.lang.SuppressWarnings("all")
		public B requestId(String requestId) {
			this.requestIdValue = requestId;
			requestIdSet = true;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B type(final Type type) {
			if (type == null) {
				throw new java.lang.NullPointerException("type is marked non-null but is null");
			}
			this.type = type;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B amount(final Money amount) {
			this.amount = amount;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B tipAmount(final Money tipAmount) {
			this.tipAmount = tipAmount;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B cashBackAmount(final Money cashBackAmount) {
			this.cashBackAmount = cashBackAmount;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B transactionId(final String transactionId) {
			this.transactionId = transactionId;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B lastReceiptNumber(final String lastReceiptNumber) {
			this.lastReceiptNumber = lastReceiptNumber;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B merchantReference(final String merchantReference) {
			this.merchantReference = merchantReference;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B merchantReferenceIdentifier(final String merchantReferenceIdentifier) {
			this.merchantReferenceIdentifier = merchantReferenceIdentifier;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B approvalCode(final String approvalCode) {
			this.approvalCode = approvalCode;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B originalTransactionRequestType(final RequestType originalTransactionRequestType) {
			this.originalTransactionRequestType = originalTransactionRequestType;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B additionalHostData(final String additionalHostData) {
			this.additionalHostData = additionalHostData;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B socketMode(final SocketMode socketMode) {
			this.socketModeValue = socketMode;
			socketModeSet = true;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B cardCircuit(final CardCircuit cardCircuit) {
			this.cardCircuit = cardCircuit;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B eReceiptAdditionalTextRequestList(final List<EReceiptAdditionalTextRequest> eReceiptAdditionalTextRequestList) {
			this.eReceiptAdditionalTextRequestList = eReceiptAdditionalTextRequestList;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B additionalReceiptTextRequestList(final List<AdditionalReceiptTextRequest> additionalReceiptTextRequestList) {
			this.additionalReceiptTextRequestList = additionalReceiptTextRequestList;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B germanEichrecht(final GermanEichrecht germanEichrecht) {
			this.germanEichrecht = germanEichrecht;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B posTimestamp(final String posTimestamp) {
			this.posTimestamp = posTimestamp;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B cardInformation(final CardInformation cardInformation) {
			this.cardInformation = cardInformation;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B voiceReferralAID(final String voiceReferralAID) {
			this.voiceReferralAID = voiceReferralAID;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B paymentCorrelationId(final String paymentCorrelationId) {
			this.paymentCorrelationId = paymentCorrelationId;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B cardCircuitCollectionRequest(final CardCircuitCollectionRequest cardCircuitCollectionRequest) {
			this.cardCircuitCollectionRequest = cardCircuitCollectionRequest;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B referenceNumber(final Integer referenceNumber) {
			this.referenceNumber = referenceNumber;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B token(final String token) {
			this.token = token;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B sendDigitalReceiptURL(final Boolean sendDigitalReceiptURL) {
			this.sendDigitalReceiptURL = sendDigitalReceiptURL;
			return self();
		}

		@Deprecated
		@java.lang.SuppressWarnings("all")
		public B receiptMode(final ReceiptMode receiptMode) {
			this.receiptMode = receiptMode;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B ageVerification(final AgeVerification ageVerification) {
			this.ageVerification = ageVerification;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B hashAlgorithm(final HashAlgorithm hashAlgorithm) {
			this.hashAlgorithm = hashAlgorithm;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B customerSaltIndex(final String customerSaltIndex) {
			this.customerSaltIndex = customerSaltIndex;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B hashData(final String hashData) {
			this.hashData = hashData;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B account(final String account) {
			this.account = account;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B supportOfPartialApproval(final boolean supportOfPartialApproval) {
			this.supportOfPartialApproval = supportOfPartialApproval;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B acquirerDiscretionaryData(final String acquirerDiscretionaryData) {
			this.acquirerDiscretionaryData = acquirerDiscretionaryData;
			return self();
		}

		@java.lang.SuppressWarnings("all")
		public B myCCVShopLocationId(final String myCCVShopLocationId) {
			this.myCCVShopLocationId = myCCVShopLocationId;
			return self();
		}

		/**
		 * Returns this builder typed as B. Each setter ends with it so that chained calls keep the
		 * concrete builder type.
		 */
		@java.lang.SuppressWarnings("all")
		protected abstract B self();

		/**
		 * Implemented by concrete builders. PaymentBuilderImpl returns a new Payment on each call.
		 */
		@java.lang.SuppressWarnings("all")
		public abstract C build();

		@java.lang.Override
		@java.lang.SuppressWarnings("all")
		public java.lang.String toString() {
			// Prints the raw builder fields. requestId$value is shown as null when no id was set,
			// since generation happens only during construction.
			return "Payment.PaymentBuilder(requestId$value=" + this.requestIdValue + ", type=" + this.type + ", amount=" + this.amount + ", tipAmount=" + this.tipAmount + ", cashBackAmount=" + this.cashBackAmount + ", transactionId=" + this.transactionId + ", lastReceiptNumber=" + this.lastReceiptNumber + ", merchantReference=" + this.merchantReference + ", merchantReferenceIdentifier=" + this.merchantReferenceIdentifier + ", approvalCode=" + this.approvalCode + ", originalTransactionRequestType=" + this.originalTransactionRequestType + ", additionalHostData=" + this.additionalHostData + ", socketMode$value=" + this.socketModeValue + ", cardCircuit=" + this.cardCircuit + ", eReceiptAdditionalTextRequestList=" + this.eReceiptAdditionalTextRequestList + ", additionalReceiptTextRequestList=" + this.additionalReceiptTextRequestList + ", germanEichrecht=" + this.germanEichrecht + ", posTimestamp=" + this.posTimestamp + ", cardInformation=" + this.cardInformation + ", voiceReferralAID=" + this.voiceReferralAID + ", paymentCorrelationId=" + this.paymentCorrelationId + ", cardCircuitCollectionRequest=" + this.cardCircuitCollectionRequest + ", referenceNumber=" + this.referenceNumber + ", token=" + this.token + ", sendDigitalReceiptURL=" + this.sendDigitalReceiptURL + ", receiptMode=" + this.receiptMode + ", ageVerification=" + this.ageVerification + ", hashAlgorithm=" + this.hashAlgorithm + ", customerSaltIndex=" + this.customerSaltIndex + ", hashData=" + this.hashData + ", account=" + this.account + ", supportOfPartialApproval=" + this.supportOfPartialApproval + ", acquirerDiscretionaryData=" + this.acquirerDiscretionaryData + ", myCCVShopLocationId=" + this.myCCVShopLocationId + ")";
		}
	}

	/**
	 * Binds C to Payment and B to itself, which completes the self-typed chain for plain Payment
	 * objects returned by Payment.builder().
	 */
	@java.lang.SuppressWarnings("all")
	private static final class PaymentBuilderImpl extends PaymentBuilder<Payment, PaymentBuilderImpl> {
		@java.lang.Override
		@java.lang.SuppressWarnings("all")
		protected PaymentBuilderImpl self() {
			// Returning this satisfies the B type parameter without a cast.
			return this;
		}

		@java.lang.Override
		@java.lang.SuppressWarnings("all")
		public Payment build() {
			// Every call constructs a new Payment from the builder's current state. Fields are not
			// cleared, so a second build() repeats all values except an unset requestId, which is
			// generated again.
			return new Payment(this);
		}
	}
}
