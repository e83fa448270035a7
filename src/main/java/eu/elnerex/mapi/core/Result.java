/*
 * Carries the outcome of a request as a set of optional, nullable values: a ResultState, an error
 * code and text, and many payload objects and lists, of which any one outcome may fill only some.
 * A concrete subclass is filled in one of two ways. In the first, its nested builder collects
 * values and is handed to the protected constructor, which copies each builder field into the
 * matching protected field. In the second, the public no-argument constructor leaves every field
 * null and the fluent setters fill them one at a time. Setters and getters share names and differ
 * only by parameters, and no method checks a value, so nulls, empty lists and repeated calls (the
 * last one wins) pass through unchanged.
 */
package eu.elnerex.mapi.core;

import eu.elnerex.mapi.core.api.PasswordCheck;
import eu.elnerex.mapi.core.api.PasswordLevel;
import eu.elnerex.mapi.core.api.request.Flexo;
import eu.elnerex.mapi.core.api.request.TokenItem;
import eu.elnerex.mapi.core.api.response.TransactionOverview;
import eu.elnerex.mapi.core.api.response.result.AgeVerification;
import eu.elnerex.mapi.core.api.response.result.DisplayResponse;
import eu.elnerex.mapi.core.api.response.result.ElmeVersionInfo;
import eu.elnerex.mapi.core.api.response.result.OpenPreAuthorisation;
import eu.elnerex.mapi.core.api.response.result.ReconciliationResponse;
import eu.elnerex.mapi.core.api.response.result.TerminalConfiguration;
import eu.elnerex.mapi.core.api.response.result.TrackingToken;
import eu.elnerex.mapi.core.api.response.result.TunnelResponse;
import eu.elnerex.mapi.core.api.response.result.privateData.DefaultPrivateData;
import eu.elnerex.mapi.core.payment.AuthorisationResponse;
import eu.elnerex.mapi.core.payment.CardCircuits;
import eu.elnerex.mapi.core.payment.FlexoParameter;
import eu.elnerex.mapi.core.payment.OriginalHeader;
import eu.elnerex.mapi.core.payment.preAuthorisation.PreAuthReferenceRequest;
import eu.elnerex.mapi.core.requests.ResultState;

import java.util.List;

/**
 * Abstract so that only subclasses are instantiated. It declares no abstract method itself, so a
 * subclass needs little more than a constructor that calls one of the two constructors here.
 */
public abstract class Result {

  /**
   * Outcome status. Both state() and resultState() return this same field, and toString prints it
   * first.
   */
  protected ResultState state;

  protected String errorCode;

  protected String errorText;

  protected TransactionOverview transactionOverview;

  protected String terminalId;

  protected TerminalConfiguration terminalConfiguration;

  /**
   * Lists in this class are stored by reference exactly as passed to a setter or the builder. A
   * later change to the caller's list therefore shows through this object, and anyone calling a
   * getter shares that same list instance.
   */
  protected List<String> oamServerApplications;

  protected List<CardCircuits> cardCircuits;

  /**
   * RequestType, TransactionDeclineInformation and PaymentAuthenticationDetails have no import, so
   * they resolve from this class's own package.
   */
  protected List<RequestType> requestTypes;

  protected ReconciliationResponse reconciliationResponse;

  protected TransactionDeclineInformation transactionDeclineInformation;

  protected PaymentAuthenticationDetails paymentAuthenticationDetails;

  protected TrackingToken trackingToken;

  protected PasswordLevel passwordLevel;

  protected PasswordCheck passwordCheck;

  protected List<OpenPreAuthorisation> openPreAuthorisations;

  protected ElmeVersionInfo elmeVersionInfo;

  /**
   * Boolean wrappers here and for merchantReferenceNumber and regularCustomer stay null until set,
   * so null means no value was given and is distinct from false.
   */
  protected Boolean cashbackPossible;

  protected String serialNumber;

  protected Boolean merchantReferenceNumber;

  protected Boolean regularCustomer;

  protected DisplayResponse displayResponse;

  protected AgeVerification ageVerification;

  /**
   * Kept as a String; it is neither parsed nor checked as a URL here.
   */
  protected String eReceiptUrl;

  protected String hashData;

  /**
   * Kept as a String; no date parsing or format check happens here, so any text is accepted.
   */
  protected String timestamp;

  protected List<String> accounts;

  protected AuthorisationResponse authorisationResponse;

  protected String cardLanguageCode;

  protected List<FlexoParameter> flexoParameters;

  protected TunnelResponse tunnelResponse;

  protected TokenItem tokenItem;

  protected String requestId;

  protected Flexo flexoResponse;

  protected List<DefaultPrivateData> privateDataResponse;

  protected OriginalHeader originalHeader;

  protected PreAuthReferenceRequest preAuthReference;

  /**
   * The two correlation identifiers are independent strings; nothing here links them, compares
   * them or checks their format.
   */
  protected String hostCorrelationID;

  protected String posCorrelationID;

  /**
   * Copies each builder field into the field of the same name, one to one, taking references as
   * they are, so a builder value never set stays null. The wildcard types let any subclass builder
   * be passed in. The builder's private fields are readable here because the builder is nested in
   * this class. Values set on the builder afterwards do not reach this object, but later changes
   * to the contents of a list do, since the list instance is shared.
   */
  protected Result(ResultBuilder<?, ?> builder) {
    this.state = builder.state;
    this.errorCode = builder.errorCode;
    this.errorText = builder.errorText;
    this.transactionOverview = builder.transactionOverview;
    this.terminalId = builder.terminalId;
    this.terminalConfiguration = builder.terminalConfiguration;
    this.oamServerApplications = builder.oamServerApplications;
    this.cardCircuits = builder.cardCircuits;
    this.requestTypes = builder.requestTypes;
    this.reconciliationResponse = builder.reconciliationResponse;
    this.transactionDeclineInformation = builder.transactionDeclineInformation;
    this.paymentAuthenticationDetails = builder.paymentAuthenticationDetails;
    this.trackingToken = builder.trackingToken;
    this.passwordLevel = builder.passwordLevel;
    this.passwordCheck = builder.passwordCheck;
    this.openPreAuthorisations = builder.openPreAuthorisations;
    this.elmeVersionInfo = builder.elmeVersionInfo;
    this.cashbackPossible = builder.cashbackPossible;
    this.serialNumber = builder.serialNumber;
    this.merchantReferenceNumber = builder.merchantReferenceNumber;
    this.regularCustomer = builder.regularCustomer;
    this.displayResponse = builder.displayResponse;
    this.ageVerification = builder.ageVerification;
    this.eReceiptUrl = builder.eReceiptUrl;
    this.hashData = builder.hashData;
    this.timestamp = builder.timestamp;
    this.accounts = builder.accounts;
    this.authorisationResponse = builder.authorisationResponse;
    this.cardLanguageCode = builder.cardLanguageCode;
    this.flexoParameters = builder.flexoParameters;
    this.tunnelResponse = builder.tunnelResponse;
    this.tokenItem = builder.tokenItem;
    this.requestId = builder.requestId;
    this.flexoResponse = builder.flexoResponse;
    this.privateDataResponse = builder.privateDataResponse;
    this.originalHeader = builder.originalHeader;
    this.preAuthReference = builder.preAuthReference;
    this.hostCorrelationID = builder.hostCorrelationID;
    this.posCorrelationID = builder.posCorrelationID;
  }

  /**
   * Leaves every field null, state included, for code that fills the object afterwards through the
   * fluent setters below.
   */
  public Result() {
  }

  /**
   * Fluent setter: stores the value, overwriting any earlier one, and returns this so calls can be
   * chained. The return type is Result, not the subclass, so after the first call in a chain only
   * Result's methods are visible without a cast. The builder's setters avoid this by returning B.
   */
  public Result accounts(List<String> accounts) {
    this.accounts = accounts;
    return this;
  }

  public Result ageVerification(AgeVerification ageVerification) {
    this.ageVerification = ageVerification;
    return this;
  }

  public Result authorisationResponse(AuthorisationResponse authorisationResponse) {
    this.authorisationResponse = authorisationResponse;
    return this;
  }

  public Result cardCircuits(List<CardCircuits> cardCircuits) {
    this.cardCircuits = cardCircuits;
    return this;
  }

  public Result cardLanguageCode(String cardLanguageCode) {
    this.cardLanguageCode = cardLanguageCode;
    return this;
  }

  public Result cashbackPossible(Boolean cashbackPossible) {
    this.cashbackPossible = cashbackPossible;
    return this;
  }

  public Result displayResponse(DisplayResponse displayResponse) {
    this.displayResponse = displayResponse;
    return this;
  }

  public Result eReceiptUrl(String eReceiptUrl) {
    this.eReceiptUrl = eReceiptUrl;
    return this;
  }

  public Result elmeVersionInfo(ElmeVersionInfo elmeVersionInfo) {
    this.elmeVersionInfo = elmeVersionInfo;
    return this;
  }

  /**
   * Set independently of errorText and state; nothing here keeps the three consistent. For
   * example, a Result can carry an error code while its state is null.
   */
  public Result errorCode(String errorCode) {
    this.errorCode = errorCode;
    return this;
  }

  public Result errorText(String errorText) {
    this.errorText = errorText;
    return this;
  }

  public Result flexoParameters(List<FlexoParameter> flexoParameters) {
    this.flexoParameters = flexoParameters;
    return this;
  }

  public Result flexoResponse(Flexo flexoResponse) {
    this.flexoResponse = flexoResponse;
    return this;
  }

  public Result hashData(String hashData) {
    this.hashData = hashData;
    return this;
  }

  public Result hostCorrelationID(String hostCorrelationID) {
    this.hostCorrelationID = hostCorrelationID;
    return this;
  }

  public Result merchantReferenceNumber(Boolean merchantReferenceNumber) {
    this.merchantReferenceNumber = merchantReferenceNumber;
    return this;
  }

  /**
   * Stores the list reference itself. Passing null clears a value set earlier, as it does for
   * every setter in this class.
   */
  public Result oamServerApplications(List<String> oamServerApplications) {
    this.oamServerApplications = oamServerApplications;
    return this;
  }

  public Result openPreAuthorisations(List<OpenPreAuthorisation> openPreAuthorisations) {
    this.openPreAuthorisations = openPreAuthorisations;
    return this;
  }

  public Result originalHeader(OriginalHeader originalHeader) {
    this.originalHeader = originalHeader;
    return this;
  }

  public Result passwordCheck(PasswordCheck passwordCheck) {
    this.passwordCheck = passwordCheck;
    return this;
  }

  public Result passwordLevel(PasswordLevel passwordLevel) {
    this.passwordLevel = passwordLevel;
    return this;
  }

  public Result paymentAuthenticationDetails(PaymentAuthenticationDetails paymentAuthenticationDetails) {
    this.paymentAuthenticationDetails = paymentAuthenticationDetails;
    return this;
  }

  public Result posCorrelationID(String posCorrelationID) {
    this.posCorrelationID = posCorrelationID;
    return this;
  }

  public Result preAuthReference(PreAuthReferenceRequest preAuthReference) {
    this.preAuthReference = preAuthReference;
    return this;
  }

  public Result privateDataResponse(List<DefaultPrivateData> privateDataResponse) {
    this.privateDataResponse = privateDataResponse;
    return this;
  }

  public Result reconciliationResponse(ReconciliationResponse reconciliationResponse) {
    this.reconciliationResponse = reconciliationResponse;
    return this;
  }

  public Result regularCustomer(Boolean regularCustomer) {
    this.regularCustomer = regularCustomer;
    return this;
  }

  public Result requestId(String requestId) {
    this.requestId = requestId;
    return this;
  }

  public Result requestTypes(List<RequestType> requestTypes) {
    this.requestTypes = requestTypes;
    return this;
  }

  public Result serialNumber(String serialNumber) {
    this.serialNumber = serialNumber;
    return this;
  }

  /**
   * Sets the field read by both state() and resultState(). Nothing here derives it from errorCode
   * or errorText, so callers must set it themselves.
   */
  public Result state(ResultState state) {
    this.state = state;
    return this;
  }

  public Result terminalConfiguration(TerminalConfiguration terminalConfiguration) {
    this.terminalConfiguration = terminalConfiguration;
    return this;
  }

  public Result terminalId(String terminalId) {
    this.terminalId = terminalId;
    return this;
  }

  public Result timestamp(String timestamp) {
    this.timestamp = timestamp;
    return this;
  }

  public Result tokenItem(TokenItem tokenItem) {
    this.tokenItem = tokenItem;
    return this;
  }

  public Result trackingToken(TrackingToken trackingToken) {
    this.trackingToken = trackingToken;
    return this;
  }

  public Result transactionDeclineInformation(TransactionDeclineInformation transactionDeclineInformation) {
    this.transactionDeclineInformation = transactionDeclineInformation;
    return this;
  }

  public Result transactionOverview(TransactionOverview transactionOverview) {
    this.transactionOverview = transactionOverview;
    return this;
  }

  /**
   * The setters appear in alphabetical order, while the getters below follow field order, so look
   * members up by name rather than by position.
   */
  public Result tunnelResponse(TunnelResponse tunnelResponse) {
    this.tunnelResponse = tunnelResponse;
    return this;
  }

  /**
   * Builds the text through the getters rather than the fields, so a subclass that overrides a
   * getter also changes what is printed here. The prefix is the literal Result( even for a
   * subclass, unless that subclass overrides this method. Null values print as null, and lists and
   * nested objects print through their own toString. The state is read into a local first and then
   * concatenated like the rest.
   */
  public String toString() {
    ResultState state = this.state();
    return "Result(state=" + state + ", errorCode=" + this.errorCode() + ", errorText=" + this.errorText() + ", transactionOverview=" + this.transactionOverview() + ", terminalId=" + this.terminalId() + ", terminalConfiguration=" + this.terminalConfiguration() + ", oamServerApplications=" + this.oamServerApplications() + ", cardCircuits=" + this.cardCircuits() + ", requestTypes=" + this.requestTypes() + ", reconciliationResponse=" + this.reconciliationResponse() + ", transactionDeclineInformation=" + this.transactionDeclineInformation() + ", paymentAuthenticationDetails=" + this.paymentAuthenticationDetails() + ", trackingToken=" + this.trackingToken() + ", passwordLevel=" + this.passwordLevel() + ", passwordCheck=" + this.passwordCheck() + ", openPreAuthorisations=" + this.openPreAuthorisations() + ", elmeVersionInfo=" + this.elmeVersionInfo() + ", cashbackPossible=" + this.cashbackPossible() + ", serialNumber=" + this.serialNumber() + ", merchantReferenceNumber=" + this.merchantReferenceNumber() + ", regularCustomer=" + this.regularCustomer() + ", displayResponse=" + this.displayResponse() + ", ageVerification=" + this.ageVerification() + ", eReceiptUrl=" + this.eReceiptUrl() + ", hashData=" + this.hashData() + ", timestamp=" + this.timestamp() + ", accounts=" + this.accounts() + ", authorisationResponse=" + this.authorisationResponse() + ", cardLanguageCode=" + this.cardLanguageCode() + ", flexoParameters=" + this.flexoParameters() + ", tunnelResponse=" + this.tunnelResponse() + ", tokenItem=" + this.tokenItem() + ", requestId=" + this.requestId() + ", flexoResponse=" + this.flexoResponse() + ", privateDataResponse=" + this.privateDataResponse() + ", originalHeader=" + this.originalHeader() + ", preAuthReference=" + this.preAuthReference() + ", hostCorrelationID=" + this.hostCorrelationID() + ", posCorrelationID=" + this.posCorrelationID() + ")";
  }

  /**
   * Plain accessor returning the same value as resultState(). Getters here return fields without
   * copying, so a returned list or object is the stored one.
   */
  public ResultState state() {
    return this.state;
  }

  public String errorCode() {
    return this.errorCode;
  }

  public String errorText() {
    return this.errorText;
  }

  public TransactionOverview transactionOverview() {
    return this.transactionOverview;
  }

  public String terminalId() {
    return this.terminalId;
  }

  public TerminalConfiguration terminalConfiguration() {
    return this.terminalConfiguration;
  }

  public List<String> oamServerApplications() {
    return this.oamServerApplications;
  }

  public List<CardCircuits> cardCircuits() {
    return this.cardCircuits;
  }

  public List<RequestType> requestTypes() {
    return this.requestTypes;
  }

  public ReconciliationResponse reconciliationResponse() {
    return this.reconciliationResponse;
  }

  public TransactionDeclineInformation transactionDeclineInformation() {
    return this.transactionDeclineInformation;
  }

  public PaymentAuthenticationDetails paymentAuthenticationDetails() {
    return this.paymentAuthenticationDetails;
  }

  public TrackingToken trackingToken() {
    return this.trackingToken;
  }

  public PasswordLevel passwordLevel() {
    return this.passwordLevel;
  }

  public PasswordCheck passwordCheck() {
    return this.passwordCheck;
  }

  public List<OpenPreAuthorisation> openPreAuthorisations() {
    return this.openPreAuthorisations;
  }

  public ElmeVersionInfo elmeVersionInfo() {
    return this.elmeVersionInfo;
  }

  /**
   * Returns the wrapper, which may be null. An if test or an assignment to boolean unboxes it and
   * throws NullPointerException when it is null, so check for null first.
   */
  public Boolean cashbackPossible() {
    return this.cashbackPossible;
  }

  public String serialNumber() {
    return this.serialNumber;
  }

  public Boolean merchantReferenceNumber() {
    return this.merchantReferenceNumber;
  }

  public Boolean regularCustomer() {
    return this.regularCustomer;
  }

  public DisplayResponse displayResponse() {
    return this.displayResponse;
  }

  public AgeVerification ageVerification() {
    return this.ageVerification;
  }

  public String eReceiptUrl() {
    return this.eReceiptUrl;
  }

  public String hashData() {
    return this.hashData;
  }

  public String timestamp() {
    return this.timestamp;
  }

  /**
   * Returns the stored list itself, not a copy. Adding to or removing from it changes this Result
   * and any builder or caller that still holds the same list.
   */
  public List<String> accounts() {
    return this.accounts;
  }

  public AuthorisationResponse authorisationResponse() {
    return this.authorisationResponse;
  }

  public String cardLanguageCode() {
    return this.cardLanguageCode;
  }

  public List<FlexoParameter> flexoParameters() {
    return this.flexoParameters;
  }

  public TunnelResponse tunnelResponse() {
    return this.tunnelResponse;
  }

  public TokenItem tokenItem() {
    return this.tokenItem;
  }

  public String requestId() {
    return this.requestId;
  }

  public Flexo flexoResponse() {
    return this.flexoResponse;
  }

  public List<DefaultPrivateData> privateDataResponse() {
    return this.privateDataResponse;
  }

  public OriginalHeader originalHeader() {
    return this.originalHeader;
  }

  public PreAuthReferenceRequest preAuthReference() {
    return this.preAuthReference;
  }

  /**
   * Second name for state(): both read the same field, so a value set through state(ResultState)
   * or the builder appears in both.
   */
  public ResultState resultState() { return this.state; }

  public String hostCorrelationID() {
    return this.hostCorrelationID;
  }

  public String posCorrelationID() {
    return this.posCorrelationID;
  }

  /**
   * Generic builder using a self type. C is the concrete Result subclass it produces and B is the
   * concrete builder itself, so each setter can return B through self(). A chain such as
   * builder.state(s).errorCode(c).build() therefore keeps the subclass type to the end. A subclass
   * supplies self() and build(). The only path shown from these fields into a Result is the
   * protected constructor, which a subclass's build() can call with this builder.
   */
  public abstract static class ResultBuilder<C extends Result, B extends ResultBuilder<C, B>> {
    /**
     * Builder fields mirror the Result fields one to one and start null. They are private, written
     * by the setters below and read only by Result's constructor and this class's toString.
     */
    private ResultState state;

    private String errorCode;

    private String errorText;

    private TransactionOverview transactionOverview;

    private String terminalId;

    private TerminalConfiguration terminalConfiguration;

    private List<String> oamServerApplications;

    private List<CardCircuits> cardCircuits;

    private List<RequestType> requestTypes;

    private ReconciliationResponse reconciliationResponse;

    private TransactionDeclineInformation transactionDeclineInformation;

    private PaymentAuthenticationDetails paymentAuthenticationDetails;

    private TrackingToken trackingToken;

    private PasswordLevel passwordLevel;

    private PasswordCheck passwordCheck;

    private List<OpenPreAuthorisation> openPreAuthorisations;

    private ElmeVersionInfo elmeVersionInfo;

    private Boolean cashbackPossible;

    private String serialNumber;

    private Boolean merchantReferenceNumber;

    private Boolean regularCustomer;

    private DisplayResponse displayResponse;

    private AgeVerification ageVerification;

    private String eReceiptUrl;

    private String hashData;

    private String timestamp;

    private List<String> accounts;

    private AuthorisationResponse authorisationResponse;

    private String cardLanguageCode;

    private List<FlexoParameter> flexoParameters;

    private TunnelResponse tunnelResponse;

    private TokenItem tokenItem;

    private String requestId;

    private Flexo flexoResponse;

    private List<DefaultPrivateData> privateDataResponse;

    private OriginalHeader originalHeader;

    private PreAuthReferenceRequest preAuthReference;

    private String hostCorrelationID;

    private String posCorrelationID;

    /**
     * Implemented by the subclass to return the builder typed as B. Every setter returns its
     * value, so chained calls stay on the subclass type without casts.
     */
    protected abstract B self();

    /**
     * Implemented by the subclass. This class does not check which fields were set, so building
     * through Result(builder) with nothing set gives a Result whose fields are all null.
     */
    public abstract C build();

    /**
     * Each builder setter stores its value, replacing any earlier one, and returns self(). Nothing
     * is validated or copied, so null values and empty lists are kept as given.
     */
    public B accounts(List<String> accounts) {
      this.accounts = accounts;
      return self();
    }

    public B ageVerification(AgeVerification ageVerification) {
      this.ageVerification = ageVerification;
      return self();
    }

    public B authorisationResponse(AuthorisationResponse authorisationResponse) {
      this.authorisationResponse = authorisationResponse;
      return self();
    }

    public B cardCircuits(List<CardCircuits> cardCircuits) {
      this.cardCircuits = cardCircuits;
      return self();
    }

    public B cardLanguageCode(String cardLanguageCode) {
      this.cardLanguageCode = cardLanguageCode;
      return self();
    }

    public B cashbackPossible(Boolean cashbackPossible) {
      this.cashbackPossible = cashbackPossible;
      return self();
    }

    public B displayResponse(DisplayResponse displayResponse) {
      this.displayResponse = displayResponse;
      return self();
    }

    public B eReceiptUrl(String eReceiptUrl) {
      this.eReceiptUrl = eReceiptUrl;
      return self();
    }

    public B elmeVersionInfo(ElmeVersionInfo elmeVersionInfo) {
      this.elmeVersionInfo = elmeVersionInfo;
      return self();
    }

    public B errorCode(String errorCode) {
      this.errorCode = errorCode;
      return self();
    }

    public B errorText(String errorText) {
      this.errorText = errorText;
      return self();
    }

    public B flexoParameters(List<FlexoParameter> flexoParameters) {
      this.flexoParameters = flexoParameters;
      return self();
    }

    public B flexoResponse(Flexo flexoResponse) {
      this.flexoResponse = flexoResponse;
      return self();
    }

    public B hashData(String hashData) {
      this.hashData = hashData;
      return self();
    }

    public B hostCorrelationID(String hostCorrelationID) {
      this.hostCorrelationID = hostCorrelationID;
      return self();
    }

    public B merchantReferenceNumber(Boolean merchantReferenceNumber) {
      this.merchantReferenceNumber = merchantReferenceNumber;
      return self();
    }

    public B oamServerApplications(List<String> oamServerApplications) {
      this.oamServerApplications = oamServerApplications;
      return self();
    }

    public B openPreAuthorisations(List<OpenPreAuthorisation> openPreAuthorisations) {
      this.openPreAuthorisations = openPreAuthorisations;
      return self();
    }

    public B originalHeader(OriginalHeader originalHeader) {
      this.originalHeader = originalHeader;
      return self();
    }

    public B passwordCheck(PasswordCheck passwordCheck) {
      this.passwordCheck = passwordCheck;
      return self();
    }

    public B passwordLevel(PasswordLevel passwordLevel) {
      this.passwordLevel = passwordLevel;
      return self();
    }

    public B paymentAuthenticationDetails(PaymentAuthenticationDetails paymentAuthenticationDetails) {
      this.paymentAuthenticationDetails = paymentAuthenticationDetails;
      return self();
    }

    public B posCorrelationID(String posCorrelationID) {
      this.posCorrelationID = posCorrelationID;
      return self();
    }

    public B preAuthReference(PreAuthReferenceRequest preAuthReference) {
      this.preAuthReference = preAuthReference;
      return self();
    }

    /**
     * The same list instance goes to every Result made from this builder through Result(builder).
     * Mutating the list after build() therefore changes those results as well.
     */
    public B privateDataResponse(List<DefaultPrivateData> privateDataResponse) {
      this.privateDataResponse = privateDataResponse;
      return self();
    }

    public B reconciliationResponse(ReconciliationResponse reconciliationResponse) {
      this.reconciliationResponse = reconciliationResponse;
      return self();
    }

    public B regularCustomer(Boolean regularCustomer) {
      this.regularCustomer = regularCustomer;
      return self();
    }

    public B requestId(String requestId) {
      this.requestId = requestId;
      return self();
    }

    public B requestTypes(List<RequestType> requestTypes) {
      this.requestTypes = requestTypes;
      return self();
    }

    public B serialNumber(String serialNumber) {
      this.serialNumber = serialNumber;
      return self();
    }

    /**
     * The builder does not require a state. Without this call, a Result built through
     * Result(builder) has a null state.
     */
    public B state(ResultState state) {
      this.state = state;
      return self();
    }

    public B terminalConfiguration(TerminalConfiguration terminalConfiguration) {
      this.terminalConfiguration = terminalConfiguration;
      return self();
    }

    public B terminalId(String terminalId) {
      this.terminalId = terminalId;
      return self();
    }

    public B timestamp(String timestamp) {
      this.timestamp = timestamp;
      return self();
    }

    /**
     * Unlike Result.toString, this reads the fields directly, so it reports exactly what has been
     * collected so far, before build(). No subclass getter override affects it. The prefix is the
     * literal Result.ResultBuilder( regardless of the concrete builder type.
     */
    public String toString() {
      return "Result.ResultBuilder(state=" + this.state + ", errorCode=" + this.errorCode + ", errorText=" + this.errorText + ", transactionOverview=" + this.transactionOverview + ", terminalId=" + this.terminalId + ", terminalConfiguration=" + this.terminalConfiguration + ", oamServerApplications=" + this.oamServerApplications + ", cardCircuits=" + this.cardCircuits + ", requestTypes=" + this.requestTypes + ", reconciliationResponse=" + this.reconciliationResponse + ", transactionDeclineInformation=" + this.transactionDeclineInformation + ", paymentAuthenticationDetails=" + this.paymentAuthenticationDetails + ", trackingToken=" + this.trackingToken + ", passwordLevel=" + this.passwordLevel + ", passwordCheck=" + this.passwordCheck + ", openPreAuthorisations=" + this.openPreAuthorisations + ", elmeVersionInfo=" + this.elmeVersionInfo + ", cashbackPossible=" + this.cashbackPossible + ", serialNumber=" + this.serialNumber + ", merchantReferenceNumber=" + this.merchantReferenceNumber + ", regularCustomer=" + this.regularCustomer + ", displayResponse=" + this.displayResponse + ", ageVerification=" + this.ageVerification + ", eReceiptUrl=" + this.eReceiptUrl + ", hashData=" + this.hashData + ", timestamp=" + this.timestamp + ", accounts=" + this.accounts + ", authorisationResponse=" + this.authorisationResponse + ", cardLanguageCode=" + this.cardLanguageCode + ", flexoParameters=" + this.flexoParameters + ", tunnelResponse=" + this.tunnelResponse + ", tokenItem=" + this.tokenItem + ", requestId=" + this.requestId + ", flexoResponse=" + this.flexoResponse + ", privateDataResponse=" + this.privateDataResponse + ", originalHeader=" + this.originalHeader + ", preAuthReference=" + this.preAuthReference + ", hostCorrelationID=" + this.hostCorrelationID + ", posCorrelationID=" + this.posCorrelationID + ")";
    }

    /**
     * Follows the same store-and-return-self() pattern as the setters before toString; where a
     * setter sits in the class has no effect on behavior.
     */
    public B tokenItem(TokenItem tokenItem) {
      this.tokenItem = tokenItem;
      return self();
    }

    public B trackingToken(TrackingToken trackingToken) {
      this.trackingToken = trackingToken;
      return self();
    }

    public B transactionDeclineInformation(TransactionDeclineInformation transactionDeclineInformation) {
      this.transactionDeclineInformation = transactionDeclineInformation;
      return self();
    }

    /**
     * The reference is stored, not copied, so the same TransactionOverview object is shared with
     * any Result built from this builder and with the caller that passed it in.
     */
    public B transactionOverview(TransactionOverview transactionOverview) {
      this.transactionOverview = transactionOverview;
      return self();
    }

    public B tunnelResponse(TunnelResponse tunnelResponse) {
      this.tunnelResponse = tunnelResponse;
      // Last builder setter. Calling it again before build() overwrites the earlier value, and a
      // null argument clears it back to null.
      return self();
    }
  }

}
