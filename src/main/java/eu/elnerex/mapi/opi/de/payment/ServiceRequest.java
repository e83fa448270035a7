package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationOperationType;
import eu.elnerex.mapi.core.api.request.TerminalCommandRequest;
import eu.elnerex.mapi.core.api.response.result.privateData.DefaultPrivateData;
import eu.elnerex.mapi.core.payment.Agent;
import eu.elnerex.mapi.core.payment.SocketMode;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.SalesType;
import eu.elnerex.mapi.core.util.Id;

import hidden.org.apache.commons.lang3.ObjectUtils;
import hidden.org.apache.commons.lang3.StringUtils;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Root;

/**
 * Factory for service requests. Most factories fill a shared static instance and a shared
 * private-data builder. showSales and getStatus build their own local instance instead.
 */
@Root(name = "ServiceRequest")
public class ServiceRequest extends Request {

  /**
   * initialiseRequestObjects replaces both fields at the start of each shared-instance factory, so
   * private data from the previous request is never carried into the next one. The returned object
   * stays referenced here until the next such call.
   */
  private static DefaultPrivateData.DefaultPrivateDataBuilder privateDataBuilder;
  private static ServiceRequest request;

  @Attribute(required = false, name = "SalesType")
  protected SalesType salesType;

  public SalesType getSalesType() {
    return salesType;
  }

  /**
   * externalTerminal must be non-null, because addPasswordLevelToRequest reads its password level.
   */
  public static synchronized ServiceRequest login(
      final String workstationId,
      final SocketMode socketMode,
      final ExternalTerminal externalTerminal) {
    initialiseRequestObjects();
    request.requestType = RequestType.LOGIN;
    request.posData = new POSData();
    // This is "true" only for SocketMode.SINGLE. Any other mode, including null, gives "false".
    request.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
    request.workstationId = workstationId;
    request.requestId = Id.generate();
    addPasswordLevelToRequest(request, externalTerminal);
    return request;
  }

  public static synchronized ServiceRequest repeatLastMessage(
      final String workstationId,
      final SocketMode socketMode,
      final ExternalTerminal externalTerminal) {
    initialiseRequestObjects();
    request.requestType = RequestType.REPEAT_LAST_MESSAGE;
    request.posData = new POSData();
    request.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
    request.workstationId = workstationId;
    request.requestId = Id.generate();
    addPasswordLevelToRequest(request, externalTerminal);
    return request;
  }

  /**
   * Create a ServiceRequest object for the reconciliation operation
   *
   * @param workstationId workstation ID for this request
   * @param socketMode Single or multi-request mode
   * @param externalTerminal terminal configuration (some fields may be applicable)
   * @param withClosure create reconciliation closure within the same transaction
   * @return ServiceRequest object
   */
  public static synchronized ServiceRequest reconciliation(
      final String workstationId,
      final SocketMode socketMode,
      final ExternalTerminal externalTerminal,
      boolean withClosure) {
    initialiseRequestObjects();
    // withClosure only chooses the request type. The rest of the request is identical.
    request.requestType =
        withClosure ? RequestType.RECONCILIATION_WITH_CLOSURE : RequestType.RECONCILIATION;
    request.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
    request.posData = new POSData();
    request.workstationId = workstationId;
    request.requestId = Id.generate();
    // Each add helper rebuilds privateData from the accumulating builder, so the last call wins
    // and its build holds every field added before it. Here the final build carries whichever of
    // email, password level and receipt mode were present.
    addMerchantEmailAddress(request, externalTerminal);
    addPasswordLevelToRequest(request, externalTerminal);
    addReceiptMode(request, externalTerminal);

    return request;
  }

  /**
   * Create a ServiceRequest object for the initialization of the card terminal
   *
   * @param workstationId workstation ID for this request
   * @param socketMode Single or multi-request mode
   * @param externalTerminal terminal configuration (some fields may be applicable)
   * @return ServiceRequest object
   */
  public static synchronized ServiceRequest initialisation(
      final String workstationId,
      final SocketMode socketMode,
      final ExternalTerminal externalTerminal) {
    initialiseRequestObjects();
    request.requestType = RequestType.INITIALISATION;
    request.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
    request.posData = new POSData();
    request.workstationId = workstationId;
    request.requestId = Id.generate();
    addPasswordLevelToRequest(request, externalTerminal);
    // The builder is built again after the password level was added, so privateData keeps both
    // fields.
    addMerchantEmailAddress(request, externalTerminal);
    return request;
  }

  /**
   * Create a ServiceRequest object for password checking
   *
   * @param workstationId workstation ID for this request
   * @param socketMode Single or multi-request mode
   * @param externalTerminal terminal configuration (some fields may be applicable)
   * @return ServiceRequest object
   */
  public static synchronized ServiceRequest checkPassword(
      final String workstationId,
      final SocketMode socketMode,
      final ExternalTerminal externalTerminal) {

    initialiseRequestObjects();
    request.requestType = RequestType.CHECK_PASSWORD;
    request.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
    request.posData = new POSData();
    request.workstationId = workstationId;
    request.requestId = Id.generate();
    addPasswordLevelToRequest(request, externalTerminal);
    return request;
  }

  /**
   * Create a ServiceRequest object for asking about the card reader status
   *
   * @param workstationId workstation ID for this request
   * @param socketMode Single or multi-request mode
   * @param externalTerminal terminal configuration (some fields may be applicable)
   * @return ServiceRequest object
   */
  public static synchronized ServiceRequest cardReaderStatus(
      final String workstationId,
      final SocketMode socketMode,
      final ExternalTerminal externalTerminal) {

    initialiseRequestObjects();
    request.requestType = RequestType.STATUS_QUERY;
    request.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
    request.posData = new POSData();
    request.workstationId = workstationId;
    request.requestId = Id.generate();
    addPasswordLevelToRequest(request, externalTerminal);
    return request;
  }

  /**
   * Create an object for starting the Software
   *
   * @param workstationId of the ServiceRequest
   * @param socketMode of the ServiceRequest
   * @param externalTerminal optional
   * @return ServiceRequest object
   */
  public static synchronized ServiceRequest startup(
      final String workstationId,
      final SocketMode socketMode,
      final ExternalTerminal externalTerminal) {
    // externalTerminal is not read, so null is accepted. privateData is a fixed inner string
    // rather than builder output, so no password level is sent.
    initialiseRequestObjects();
    request.requestId = Id.generate();
    request.workstationId = workstationId;
    request.requestType = RequestType.ADMINISTRATION;
    request.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
    request.posData = new POSData();
    request.privateData =
        PrivateDataInnerString.builder().innerContent("type=Startup").build();
    return request;
  }

  /**
   * Create an object for the services call Request Request for the administration of the Software
   *
   * @param workstationId of the ServiceRequest
   * @param socketMode of the ServiceRequest
   * @param externalTerminal optional
   * @return ServiceRequest object
   */
  public static synchronized ServiceRequest callTMS(
      final String workstationId,
      final SocketMode socketMode,
      final ExternalTerminal externalTerminal,
      String applicationIdentifier) {
    // externalTerminal is not read here. applicationIdentifier reaches the private data only
    // through callTMS.
    initialiseRequestObjects();
    request.requestId = Id.generate();
    request.workstationId = workstationId;
    request.requestType = RequestType.ADMINISTRATION;
    request.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
    request.posData = new POSData();
    request.privateData = DefaultPrivateData.builder().callTMS(applicationIdentifier).build();
    return request;
  }

  /**
   * Create an object for the factorySettings Request Request for the administration of the Software
   *
   * @param workstationId of the ServiceRequest
   * @param socketMode of the ServiceRequest
   * @param externalTerminal optional
   * @return ServiceRequest object
   */
  public static synchronized ServiceRequest factoryReset(
      final String workstationId,
      final SocketMode socketMode,
      final ExternalTerminal externalTerminal) {
    initialiseRequestObjects();
    request.requestId = Id.generate();
    request.workstationId = workstationId;
    request.requestType = RequestType.ADMINISTRATION;
    request.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
    request.privateData = DefaultPrivateData.builder().factorySettings("").build();
    return request;
  }

  /**
   * This takes no terminal and sets no private data. Unlike factoryReset, it uses the
   * FACTORY_RESET type rather than ADMINISTRATION.
   */
  public static synchronized ServiceRequest resetToFactorySettings(
      final String workstationId, final SocketMode socketMode) {
    initialiseRequestObjects();
    request.requestId = Id.generate();
    request.workstationId = workstationId;
    request.requestType = RequestType.FACTORY_RESET;
    request.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
    request.posData = new POSData();
    return request;
  }

  /**
   * Create object for simple non-monetary terminal procedures without terminal menu entry
   *
   * @param workstationId of the ServiceRequest
   * @param socketMode of the ServiceRequest
   * @param externalTerminal terminal configuration (some fields may be applicable)
   * @param requestType type of the terminal operation
   * @return ServiceRequest object
   */
  public static synchronized ServiceRequest terminalOperation(
      final String workstationId,
      final SocketMode socketMode,
      final ExternalTerminal externalTerminal,
      RequestType requestType) {
    // requestType is used as given. externalTerminal must be non-null.
    initialiseRequestObjects();
    request.requestId = Id.generate();
    request.workstationId = workstationId;
    request.requestType = requestType;
    request.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
    addPasswordLevelToRequest(request, externalTerminal);
    return request;
  }

  public static synchronized ServiceRequest onlineAgent(
      final String workstationId,
      final SocketMode socketMode,
      final ExternalTerminal externalTerminal,
      final TerminalCommandRequest terminalCommandRequest,
      final Agent agent) {
    // agent must be non-null, because its description is read unconditionally.
    // terminalCommandRequest may be null, in which case privateData is built from the empty
    // builder.
    initialiseRequestObjects();
    request.requestId = Id.generate();
    request.workstationId = workstationId;
    request.requestType = RequestType.ONLINE_AGENT;
    request.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
    request.agent = agent.description();
    if (terminalCommandRequest != null) {
      if (terminalCommandRequest.totalAmount() != null) {
        // Amount and currency come from the same value. The currency is sent as its currency code.
        request.totalAmount =
            TotalAmount.builder()
                .amount(terminalCommandRequest.totalAmount().value())
                .currency(terminalCommandRequest.totalAmount().getCurrency().getCurrencyCode())
                .build();
      }
      if (terminalCommandRequest.reducedTaxAmount() != null) {
        privateDataBuilder.reducedTaxAmount(terminalCommandRequest.reducedTaxAmount().value());
      }
      // Null and empty strings are both skipped, so an empty value never reaches the private data.
      if (StringUtils.isNotEmpty(terminalCommandRequest.prepaidCard())) {
        privateDataBuilder.prepaidCard(terminalCommandRequest.prepaidCard());
      }
      if (StringUtils.isNotEmpty(terminalCommandRequest.serialNumber())) {
        privateDataBuilder.serialNumber(terminalCommandRequest.serialNumber());
      }
    }
    // The builder is built once, after all optional fields, because this path does not use the add
    // helpers.
    request.privateData = privateDataBuilder.build();
    return request;
  }

  /**
   * Create object for selection of the service menu.
   *
   * @param workstationId workstation ID for this request
   * @param socketMode Single or multi-request mode
   * @param externalTerminal terminal configuration (some fields may be applicable)
   * @return ServiceRequest object
   */
  public static synchronized ServiceRequest serviceMenu(
      final String workstationId,
      final SocketMode socketMode,
      final ExternalTerminal externalTerminal) {

    initialiseRequestObjects();
    request.requestId = Id.generate();
    request.workstationId = workstationId;
    request.requestType = RequestType.SERVICE_MENU;
    request.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
    addPasswordLevelToRequest(request, externalTerminal);
    return request;
  }

  /**
   * Create object for retrieving an item of the terminal menu.
   *
   * @param workstationId workstation ID for this request
   * @param socketMode Single or multi-request mode
   * @param externalTerminal terminal configuration (some fields may be applicable)
   * @param elmePath path of terminal menu
   * @return ServiceRequest object
   */
  public static synchronized ServiceRequest retrieveTerminalMenuItem(
      final String workstationId,
      final SocketMode socketMode,
      final ExternalTerminal externalTerminal,
      final String elmePath) {

    initialiseRequestObjects();
    request.requestId = Id.generate();
    request.workstationId = workstationId;
    request.requestType = RequestType.MENU;
    request.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
    // elmePath is passed through as given, with no check for null or empty.
    request.elmePath = elmePath;
    addPasswordLevelToRequest(request, externalTerminal);
    return request;
  }

  /**
   * Create an object for the list of OAM server applications request. Request for the
   * administration of the Software
   *
   * @param workstationId of the ServiceRequest
   * @param socketMode of the ServiceRequest
   * @param externalTerminal optional
   * @return ServiceRequest object
   */
  public static synchronized ServiceRequest oamServerApplications(
      final String workstationId,
      final SocketMode socketMode,
      final ExternalTerminal externalTerminal) {
    initialiseRequestObjects();
    request.requestId = Id.generate();
    request.workstationId = workstationId;
    request.requestType = RequestType.ADMINISTRATION;
    request.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
    request.posData = new POSData();
    // As with startup, the private data is a fixed inner string, not builder output.
    request.privateData =
        PrivateDataInnerString.builder()
            .innerContent("ListOfOAMServerApps")
            .build();
    return request;
  }

  /**
   * Create an object for the ELME version info request. Request for the administration of the
   * Software
   *
   * @param workstationId of the ServiceRequest
   * @param socketMode of the ServiceRequest
   * @param externalTerminal terminal configuration (some fields may be applicable)
   * @return ServiceRequest object
   */
  public static synchronized ServiceRequest elmeVersionInfo(
      final String workstationId,
      final SocketMode socketMode,
      final ExternalTerminal externalTerminal) {
    initialiseRequestObjects();
    request.requestId = Id.generate();
    request.workstationId = workstationId;
    request.requestType = RequestType.ELME_VERSION_INFO;
    request.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
    request.posData = new POSData();
    addPasswordLevelToRequest(request, externalTerminal);
    return request;
  }

  /**
   * Create an object for the services admin request. Request for the administration of the Software
   *
   * @param workstationId of the ServiceRequest
   * @param socketMode of the ServiceRequest
   * @param externalTerminal optional
   * @param terminalAdministrationOperationType type of requested administration of the Software
   * @return ServiceRequest object
   */
  public static synchronized ServiceRequest terminalAdministrationOperation(
      final String workstationId,
      final SocketMode socketMode,
      final ExternalTerminal externalTerminal,
      final TerminalAdministrationOperationType terminalAdministrationOperationType) {
    initialiseRequestObjects();
    request.requestId = Id.generate();
    request.workstationId = workstationId;
    request.requestType = RequestType.ADMINISTRATION;
    request.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
    request.posData = new POSData();
    // The operation type's description becomes the private-data type, so the argument must be
    // non-null.
    request.privateData =
        DefaultPrivateData.builder().type(terminalAdministrationOperationType.description()).build();
    return request;
  }

  /**
   * Simple request for returning the last transaction responses.
   *
   * @param externalTerminal to be used to create request
   * @param salesType type of the sales to return
   * @return an instance of ServiceRequest
   */
  public static ServiceRequest showSales(
      final ExternalTerminal externalTerminal, final SalesType salesType) {
    // This uses a new local instance, so it leaves the shared static request and builder
    // untouched. externalTerminal must be non-null.
    ServiceRequest request = initCardServiceRequestWIthTerminalInfo(externalTerminal);
    request.requestType = RequestType.SHOW_SALES;
    request.requestId = Id.generate();
    // Only this factory sets salesType. Every other request leaves it null.
    request.salesType = salesType;
    return request;
  }

  public static ServiceRequest getStatus(final ExternalTerminal externalTerminal) {
    ServiceRequest request = initCardServiceRequestWIthTerminalInfo(externalTerminal);
    request.requestType = RequestType.GET_STATUS;
    request.requestId = Id.generate();
    // The init helper always sets posData, so this call has a target.
    request.getPosData().setFullReport(false);
    return request;
  }

  private static ServiceRequest initCardServiceRequestWIthTerminalInfo(
      final ExternalTerminal externalTerminal) {
    // Unlike the shared-instance factories, this path sets no private data.
    ServiceRequest request = new ServiceRequest();
    POSData.POSDataBuilder posDataBuilder = POSData.builder();
    if (externalTerminal.languageCode() != null) {
      posDataBuilder.languageCode(externalTerminal.languageCode().value());
    }
    // Null or empty workstation IDs from the terminal are not copied, which leaves workstationId
    // unset.
    if (ObjectUtils.isNotEmpty(externalTerminal.workstationId())) {
      request.workstationId = externalTerminal.workstationId();
    }
    request.posData = posDataBuilder.build();
    // Both callers assign a fresh requestId again afterwards, so this value is replaced.
    request.requestId = Id.generate();
    return request;
  }

  private static void initialiseRequestObjects() {
    request = new ServiceRequest();
    privateDataBuilder = DefaultPrivateData.builder();
  }

  /**
   * The request parameter shadows the static field. privateData is rebuilt even when no password
   * level exists, so it is always set on return.
   */
  private static void addPasswordLevelToRequest(
      final ServiceRequest request, final ExternalTerminal externalTerminal) {
    if (externalTerminal.passwordLevel() != null) {
      privateDataBuilder.passwordLevel(externalTerminal.passwordLevel().value());
    }
    request.privateData = privateDataBuilder.build();
  }

  private static void addMerchantEmailAddress(
      final ServiceRequest serviceRequest, final ExternalTerminal externalTerminal) {
    if (StringUtils.isNotEmpty(externalTerminal.merchantEmailAddress())) {
      privateDataBuilder.merchantEmailAddress(externalTerminal.merchantEmailAddress());
    }
    serviceRequest.privateData = privateDataBuilder.build();
  }

  /**
   * This sends the enum constant's name(), not any display value.
   */
  private static void addReceiptMode(
      final ServiceRequest serviceRequest, final ExternalTerminal externalTerminal) {
    if (externalTerminal.receiptMode() != null) {
      privateDataBuilder.receiptMode(externalTerminal.receiptMode().name());
    }
    serviceRequest.privateData = privateDataBuilder.build();
  }
}
