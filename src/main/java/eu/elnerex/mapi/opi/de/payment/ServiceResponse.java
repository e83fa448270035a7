/*
 * Holds a service response read from XML through the Simple XML annotations and answers the
 * PaymentResultConvertible accessors from it. Most accessors walk the privateData list in order
 * and return the first entry whose relevant field is set, falling back to an empty list, FALSE,
 * UNKNOWN or null when none matches. The rest build result objects from the attributes and child
 * elements: reconciliation totals from the Reconciliation element, version details only when the
 * inherited requestType is ELME_VERSION_INFO, and a terminal configuration from OverallStatus.
 * Every accessor only reads the parsed state and changes nothing, so they may be called in any
 * order.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.PasswordCheck;
import eu.elnerex.mapi.core.api.PasswordLevel;
import eu.elnerex.mapi.core.api.response.result.ConfigData;
import eu.elnerex.mapi.core.api.response.result.ElmeVersionInfo;
import eu.elnerex.mapi.core.api.response.result.PrinterStatusType;
import eu.elnerex.mapi.core.api.response.result.ReconciliationCardCircuitTotal;
import eu.elnerex.mapi.core.api.response.result.ReconciliationResponse;
import eu.elnerex.mapi.core.api.response.result.TerminalConfiguration;
import eu.elnerex.mapi.core.api.response.result.TerminalState;
import eu.elnerex.mapi.core.api.response.result.privateData.DefaultPrivateData;
import eu.elnerex.mapi.core.payment.CardCircuit;
import eu.elnerex.mapi.core.payment.CardCircuits;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.OriginalHeader;
import eu.elnerex.mapi.core.payment.PaymentResultConvertible;
import eu.elnerex.mapi.opi.nl.transfer_objects.OverallStatus;
import eu.elnerex.mapi.opi.nl.transfer_objects.ReaderStatus;

import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.apache.commons.lang3.ObjectUtils;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.ElementList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.stream.Collectors;

public class ServiceResponse extends Response implements PaymentResultConvertible {

  @Element(required = false, name = "Authorisation")
  private Authorisation authorisation;

  @Element(required = false, name = "Reconciliation")
  private Reconciliation reconciliation;

  @Element(required = false, name = "Terminal")
  private Terminal terminal;

  @Attribute(required = false, name = "CardReadingState")
  private String cardReadingState;

  @Attribute(required = false, name = "ElmeErrorCode")
  private String elmeErrorCode;

  @Attribute(required = false, name = "ElmeErrorText")
  private String elmeErrorText;

  /**
   * A primitive boolean, so a response without this attribute reads as false, and a missing
   * attribute cannot be told apart from an explicit false.
   */
  @Attribute(required = false, name = "HasMonetaryTransactions")
  private boolean hasMonetaryTransactions;

  @Attribute(required = false, name = "HostVersion")
  private String hostVersion;

  @Attribute(required = false, name = "KeyGenerationNumber")
  private Integer keyGenerationNumber;

  @Attribute(required = false, name = "KeyVersionNumber")
  private Integer keyVersionNumber;

  /**
   * Annotated for both Simple XML and JAXB, so either binding maps the same OverallStatus element.
   */
  @Element(required = false, name = "OverallStatus")
  @XmlElement(name = "OverallStatus")
  private OverallStatus overallStatus;

  @Attribute(required = false, name = "PCIVersion")
  private Integer pCIVersion;

  @Attribute(required = false, name = "ProductTableVersion")
  private String productTableVersion;

  @Attribute(required = false, name = "RamSize")
  private Integer ramSize;

  @Attribute(required = false, name = "SerialNumber")
  private String serialNumber;

  @Attribute(required = false, name = "SkState")
  private String skState;

  @Attribute(required = false, name = "TerminalLocks")
  private Integer terminalLocks;

  @Attribute(required = false, name = "TerminalSecurityState")
  private String terminalSecurityState;

  @Attribute(required = false, name = "TerminalState")
  private String terminalState;

  @Attribute(required = false, name = "TraceNumber")
  private Integer traceNumber;

  @Attribute(required = false, name = "UnauthorizedOfflineTransactionCount")
  private Integer unauthorizedOfflineTransactionCount;

  /**
   * Like hasMonetaryTransactions, this is primitive, so its default is false when the attribute is
   * absent.
   */
  @Attribute(required = false, name = "UnauthorizedOfflineTransactions")
  private boolean unauthorizedOfflineTransactions;

  @Attribute(required = false, name = "Version")
  private String version;

  /**
   * The list is inline, so each PrivateData element sits directly under the response with no
   * wrapping element. It starts as an empty list, so a response holding no PrivateData entries
   * yields each accessor's fallback value.
   */
  @ElementList(type= DefaultPrivateData.class,  inline = true, entry = "PrivateData", required = false)
  private List<DefaultPrivateData> privateData = new ArrayList<>();

  @Override
  public OriginalHeader originalHeader() {
    return originalHeader;
  }

  @Override
  public TerminalState terminalState() {
    // The raw attribute string is mapped to the enum by TerminalState.findByValue; what an unknown
    // or absent value gives is decided there.
    return TerminalState.findByValue(terminalState);
  }

  @Override
  public String cardReadingState() {
    return cardReadingState;
  }

  @Override
  public String elmeErrorText() {
    return elmeErrorText;
  }

  @Override
  public String elmeErrorCode() {
    return elmeErrorCode;
  }

  /**
   * errorCode and errorText return the same fields as elmeErrorCode and elmeErrorText, so each
   * pair always agrees.
   */
  @Override
  public String errorCode() {
    return elmeErrorCode;
  }

  @Override
  public String errorText() {
    return elmeErrorText;
  }

  @Override
  public List<String> oamServerApplications() {
    // First match wins. For example, with two entries where only the second carries applications
    // ["A"], the loop skips the first and returns ["A"].
    for (DefaultPrivateData data : privateData) {
      if (data.oamServerApplications() != null) {
        return data.oamServerApplications();
      }
    }
    return Collections.emptyList();
  }

  @Override
  public List<DefaultPrivateData> privateDataResponse() {
    return privateData;
  }

  @Override
  public List<CardCircuits> cardCircuits() {
    for (DefaultPrivateData data : privateData) {
      if (data.cardCircuitCollection() != null) {
        // Each raw circuit is wrapped in its own CardCircuits holder, so the result has one
        // element per circuit of the first collection found.
        return data.cardCircuitCollection().cardCircuits.stream()
            .map(circuit -> CardCircuits.builder().cardCircuit(CardCircuit.from(circuit)).build())
            .collect(Collectors.toList());
      }
    }
    return Collections.emptyList();
  }

  @Override
  public List<RequestType> requestTypes() {
    for (DefaultPrivateData data : privateData) {
      if (data.requestTypes() != null) {
        return data.requestTypes().requestTypes;
      }
    }
    return Collections.emptyList();
  }

  @Override
  public Boolean cashbackPossible() {
    for (DefaultPrivateData data : privateData) {
      // For a Boolean, isNotEmpty only checks for null, so an explicit FALSE in an earlier entry
      // stops the search and is returned.
      if (ObjectUtils.isNotEmpty(data.cashbackPossible())) {
        return data.cashbackPossible();
      }
    }
    return Boolean.FALSE;
  }

  @Override
  public String terminalId() {
    // With no Terminal element there is no terminal ID, so null is returned.
    if (ObjectUtils.isNotEmpty(terminal)) {
      return terminal.terminalID();
    }
    return null;
  }

  @Override
  public ConfigData configData() {
    for (DefaultPrivateData data : privateData) {
      // Only an entry whose type equals "GetConfigData" counts, and its configData is returned
      // even if that value is null.
      if (data.type() != null && data.type().equals("GetConfigData")) {
        return data.configData();
      }
    }
    return null;
  }

  @Override
  public ReconciliationResponse reconciliation() {
    // One ReconciliationCardCircuitTotal is built per TotalAmount. Currency.getInstance throws
    // IllegalArgumentException unless the currency is a valid ISO 4217 code such as "EUR", and
    // numberPayments is unboxed, so it must be present.
    List<ReconciliationCardCircuitTotal> totals = new ArrayList<>();
    if (reconciliation != null) {
      for (final TotalAmount totalAmount : reconciliation.totalAmount()) {
        final Money money =
            new Money(totalAmount.amount(), Currency.getInstance(totalAmount.currency()));
        totals.add(new ReconciliationCardCircuitTotal(
            money,
            totalAmount.cardCircuit(),
            totalAmount.paymentType(),
            totalAmount.numberPayments().intValue()));
      }
      return new ReconciliationResponse(totals);
    } else {
      // Null here, rather than an empty totals list, marks a response that had no Reconciliation
      // element.
      return null;
    }
  }

  @Override
  public PasswordLevel passwordLevel() {
    for (DefaultPrivateData data : privateData) {
      if (data.passwordLevel() != null) {
        // The first entry carrying a password level decides the result; UNKNOWN is returned only
        // when no entry has one.
        return PasswordLevel.findByValue(data.passwordLevel());
      }
    }
    return PasswordLevel.UNKNOWN;
  }

  @Override
  public PasswordCheck passwordCheck() {
    for (DefaultPrivateData data : privateData) {
      if (data.passwordCheck() != null) {
        return PasswordCheck.findByValue(data.passwordCheck());
      }
    }
    return PasswordCheck.UNKNOWN;
  }

  @Override
  public ElmeVersionInfo elmeVersionInfo() {
    // requestType is inherited from Response. Any other request type gives null, even if the
    // version attributes were present in the XML.
    if (RequestType.ELME_VERSION_INFO.equals(requestType)) {
      return ElmeVersionInfo.builder()
          .hasMonetaryTransactions(hasMonetaryTransactions)
          .hostVersion(hostVersion)
          .keyGenerationNumber(keyGenerationNumber)
          .keyVersionNumber(keyVersionNumber)
          .pCIVersion(pCIVersion)
          .productTableVersion(productTableVersion)
          .ramSize(ramSize)
          .serialNumber(serialNumber)
          .skState(skState)
          .terminalLocks(terminalLocks)
          .terminalSecurityState(terminalSecurityState)
          .traceNumber(traceNumber)
          .unauthorizedOfflineTransactions(unauthorizedOfflineTransactions)
          .unauthorizedOfflineTransactionCount(unauthorizedOfflineTransactionCount)
          .version(version)
          .build();
    } else {
      return null;
    }
  }

  @Override
  public String serialNumber() {
    return serialNumber;
  }

  @Override
  public Boolean merchantReferenceNumber() {
    for (DefaultPrivateData data : privateData) {
      // Same first-non-null search as cashbackPossible, but this one falls back to null instead of
      // FALSE.
      if (ObjectUtils.isNotEmpty(data.merchantReferenceNumber())) {
        return data.merchantReferenceNumber();
      }
    }
    return null;
  }

  @Override
  public Boolean regularCustomer() {
    // A stream form of the same first-match search: the first entry with a non-null
    // regularCustomer decides, else null.
    return privateData.stream()
        .filter(data -> data.regularCustomer() != null)
        .findFirst()
        .map(DefaultPrivateData::regularCustomer)
        .orElse(null);
  }

  @Override
  public String timestamp() {
    if (ObjectUtils.isNotEmpty(authorisation)) {
      return authorisation.timestamp();
    }
    return null;
  }

  public List<String> customerReceipt() {
    for (DefaultPrivateData data : privateData) {
      // For lists, isNotEmpty also needs at least one element, so an entry with an empty receipt
      // is skipped and the search moves on to the next entry.
      if (ObjectUtils.isNotEmpty(data.customerReceipt())) {
        return data.customerReceipt();
      }
    }
    return null;
  }

  @Override
  public List<String> accounts() {
    for (DefaultPrivateData data : privateData) {
      // Unlike the receipt accessors, a plain null check is used here, so an empty accounts list
      // in an earlier entry is returned as it is.
      if (data.accounts() != null) {
        return data.accounts();
      }
    }
    return Collections.emptyList();
  }

  public List<String> merchantReceipt() {
    for (DefaultPrivateData data : privateData) {
      if (ObjectUtils.isNotEmpty(data.merchantReceipt())) {
        return data.merchantReceipt();
      }
    }
    return null;
  }

  @Override
  public TerminalConfiguration terminalConfiguration() {
    // A response without an OverallStatus element has no configuration to report.
    if (overallStatus == null) {
      return null;
    }
    TerminalConfiguration.TerminalConfigurationBuilder terminalConfigurationBuilder =
        TerminalConfiguration.builder();
    if (overallStatus.identification() != null) {
      terminalConfigurationBuilder.hardware(overallStatus.identification().hardware())
          .serialNumber(overallStatus.identification().serialNumber());
    }
    if (ObjectUtils.isNotEmpty(overallStatus.readerStatusList())) {
      for (ReaderStatus readerStatus : overallStatus.readerStatusList()) {
        // Reader names are compared ignoring case. A name other than magstripe, icc or ctls leaves
        // the builder unchanged for that entry.
        switch (readerStatus.getReader().toLowerCase()) {
          case "magstripe":
            terminalConfigurationBuilder.magstripeReaderStatus(
                eu.elnerex.mapi.core.api.response.result.ReaderStatus.findByValue(
                    readerStatus.getValue()));
            break;
          case "icc":
            terminalConfigurationBuilder.iccReaderStatus(
                eu.elnerex.mapi.core.api.response.result.ReaderStatus.findByValue(
                    readerStatus.getValue()));
            break;
          case "ctls":
            terminalConfigurationBuilder.ctlsReaderStatus(
                eu.elnerex.mapi.core.api.response.result.ReaderStatus.findByValue(
                    readerStatus.getValue()));
        }
      }
    }
    // PrinterStatusType.findByValue returns an Optional here, and get() needs a matching printer
    // status, so an unmatched localPrinterStatus value ends the call with NoSuchElementException.
    return terminalConfigurationBuilder
        .configurationName(overallStatus.configurationName())
        .configurationVersion(overallStatus.configurationVersion())
        .terminalState(overallStatus.terminalState())
        .terminalAction(overallStatus.terminalAction())
        .localPrinterStatus(
            PrinterStatusType.findByValue(overallStatus.localPrinterStatus()).get())
        .build();
  }
}
