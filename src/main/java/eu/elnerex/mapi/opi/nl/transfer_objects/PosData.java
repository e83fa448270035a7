/*
 * Holds the point-of-sale data block of a message and maps each field to an XML element or
 * attribute under two binding libraries at once, the jakarta XML annotations and the
 * simpleframework annotations, so the same instance works with either. A new instance starts with
 * all three printer statuses set to the AVAILABLE value and a timestamp taken from the moment of
 * construction. Every other field stays null, except supportOfPartialApproval, which is false.
 * Setters return this so calls chain. The status and timestamp getters turn the stored strings
 * back into typed values on each read.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.api.response.result.PrinterStatusType;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PosData {

  /**
   * One formatter is shared by all instances, and SimpleDateFormat keeps mutable state while it
   * works, so formatTimeStamp and posTimeStamp() both lock on it. The pattern has milliseconds but
   * no zone offset, so values are written and read in the JVM default time zone.
   */
  private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

  /**
   * The three status fields hold raw strings, so any received value can be stored; the typed
   * getters look them up only when read.
   */
  @XmlElement(name = "PrinterStatus")
  @Element(name= "PrinterStatus", required = false)
  private String printerStatus = PrinterStatusType.AVAILABLE.value();
  @XmlElement(name = "JournalPrinterStatus")
  @Element(name= "JournalPrinterStatus", required = false)
  private String journalPrinterStatus = PrinterStatusType.AVAILABLE.value();
  @XmlElement(name = "E-JournalStatus")
  @Element(name= "E-JournalStatus", required = false)
  private String eJournalStatus = PrinterStatusType.AVAILABLE.value();
  /**
   * Set while the fields are initialised, so an instance that is serialized later still carries
   * its creation time unless posTimeStamp(String) replaces it.
   */
  @XmlElement(name = "POSTimeStamp")
  @Element(name= "POSTimeStamp", required = false)
  private String posTimeStamp = formatTimeStamp(new Date());
  @XmlElement(name = "AcquirerDiscretionaryData")
  @Element(name= "AcquirerDiscretionaryData", required = false)
  private String acquirerDiscretionaryData;
  @XmlElement(name = "MyCCVShopLocationID")
  @Element(name= "MyCCVShopLocationID", required = false)
  private String myCCVShopLocationID;
  /**
   * ApprovalCode, Token, RelatedRequestType, LanguageCode and the Request/Include/FullReport flags
   * are written as attributes of the enclosing element, not as child elements.
   */
  @XmlAttribute(name = "ApprovalCode")
  @Attribute(name="ApprovalCode", required = false)
  private String approvalCode;
  @XmlAttribute(name = "Token")
  @Attribute(name="Token", required = false)
  private String token;
  @XmlAttribute(name = "RelatedRequestType")
  @Attribute(name="RelatedRequestType", required = false)
  private String relatedRequestType;
  @XmlElement(name = "MerchantReference")
  @Element(name= "MerchantReference", required = false)
  private String merchantReference;
  @XmlElement(name = "ShiftNumber")
  @Element(name= "ShiftNumber", required = false)
  private String shiftNumber;
  @XmlElement(name = "Adjustment")
  @Element(name= "Adjustment", required = false)
  private Boolean adjustment;
  @XmlAttribute(name = "LanguageCode")
  @Attribute(name="LanguageCode", required = false)
  private String languageCode;

  /**
   * Primitive, so it is false until set and can never be null; the other flags are Boolean and
   * stay null until set.
   */
  @XmlElement(name = "SupportOfPartialApproval")
  @Element(name= "SupportOfPartialApproval", required = false)
  private boolean supportOfPartialApproval;
  @XmlAttribute(name = "RequestToken", required = false)
  @Attribute(name = "RequestToken", required = false)
  private Boolean requestToken;
  @XmlAttribute(name = "RequestListOfOpenPreAuthorisations")
  @Attribute(name = "RequestListOfOpenPreAuthorisations", required = false)
  private Boolean requestListOfOpenPreAuthorisations;
  @XmlAttribute(name = "RequestTransactionInformation")
  @Attribute(name = "RequestTransactionInformation", required = false)
  private Boolean requestTransactionInformation;
  @XmlAttribute(name = "IncludeFlexo", required = false)
  @Attribute(name = "IncludeFlexo", required = false)
  private Boolean includeFlexo;

  @XmlAttribute(name = "IncludeCardTunnel", required = false)
  @Attribute(name = "IncludeCardTunnel", required = false)
  private Boolean includeCardTunnel;
  @XmlAttribute(name = "FullReport")
  @Attribute(name="FullReport", required = false)
  private Boolean fullReport;

  /**
   * Leaves every field at its initializer value; the XML binders use this constructor when they
   * read an instance.
   */
  public PosData() {
  }

  /**
   * this() runs nothing extra; the field initializers still apply before the merchant reference is
   * set.
   */
  public PosData(String merchantReference){
    this();
    this.merchantReference = merchantReference;
  }

  /**
   * Parses under the shared lock and throws ParseException when the text does not fit the pattern,
   * for example a value set through posTimeStamp(String) without the milliseconds part.
   */
  public Date posTimeStamp() throws ParseException {
    synchronized (simpleDateFormat) {
      return simpleDateFormat.parse(posTimeStamp);
    }
  }

  /**
   * Static because the posTimeStamp field initializer calls it before any instance method could
   * run.
   */
  private static String formatTimeStamp(Date date) {
    synchronized (simpleDateFormat) {
      return simpleDateFormat.format(date);
    }
  }

  /**
   * No fallback is applied: the lookup result for the stored string is unwrapped directly with
   * get(). The same holds for journalPrinterStatus() and eJournalStatus().
   */
  public PrinterStatusType printerStatus() {
    return PrinterStatusType.findByValue(printerStatus).get();
  }

  /**
   * The string is stored unchecked, so a value unknown to PrinterStatusType is kept and
   * serialized, and it is looked up only when the typed getter reads it.
   */
  public PosData printerStatus(String printerStatus) {
    this.printerStatus = printerStatus;
    return this;
  }

  public PrinterStatusType journalPrinterStatus() {
    return PrinterStatusType.findByValue(journalPrinterStatus).get();
  }

  public PosData journalPrinterStatus(String journalPrinterStatus) {
    this.journalPrinterStatus = journalPrinterStatus;
    return this;
  }

  public PrinterStatusType eJournalStatus() {
    return PrinterStatusType.findByValue(eJournalStatus).get();
  }

  public PosData eJournalStatus(String eJournalStatus) {
    this.eJournalStatus = eJournalStatus;
    return this;
  }

  /**
   * Replaces the construction-time stamp with the text as given; it is checked against the pattern
   * only when posTimeStamp() parses it.
   */
  public PosData posTimeStamp(String posTimeStamp) {
    this.posTimeStamp = posTimeStamp;
    return this;
  }

  public PosData acquirerDiscretionaryData(String acquirerDiscretionaryData) {
    this.acquirerDiscretionaryData = acquirerDiscretionaryData;
    return this;
  }

  public PosData myCCVShopLocationID(String myCCVShopLocationID){
    this.myCCVShopLocationID = myCCVShopLocationID;
    return this;
  }

  public PosData approvalCode(String approvalCode) {
    this.approvalCode = approvalCode;
    return this;
  }

  public PosData token(String token) {
    this.token = token;
    return this;
  }

  public PosData relatedRequestType(String relatedRequestType) {
    this.relatedRequestType = relatedRequestType;
    return this;
  }

  public PosData merchantReference(String merchantReference) {
    this.merchantReference = merchantReference;
    return this;
  }

  public PosData shiftNumber(String shiftNumber) {
    this.shiftNumber = shiftNumber;
    return this;
  }

  /**
   * Passing null puts the flag back to unset, the same state as a new instance.
   */
  public PosData adjustment(Boolean adjustment) {
    this.adjustment = adjustment;
    return this;
  }

  public PosData languageCode(String languageCode) {
    this.languageCode = languageCode;
    return this;
  }

  public PosData supportOfPartialApproval(boolean supportOfPartialApproval) {
    this.supportOfPartialApproval = supportOfPartialApproval;
    return this;
  }

  public PosData requestTransactionInformation(Boolean requestTransactionInformation) {
    this.requestTransactionInformation = requestTransactionInformation;
    return this;
  }

  public PosData includeFlexo(Boolean includeFlexo) {
    this.includeFlexo = includeFlexo;
    return this;
  }

  public PosData includeCardTunnel(Boolean includeCardTunnel) {
    this.includeCardTunnel = includeCardTunnel;
    return this;
  }


  public PosData requestListOfOpenPreAuthorisations(Boolean requestListOfOpenPreAuthorisations) {
    this.requestListOfOpenPreAuthorisations = requestListOfOpenPreAuthorisations;
    return this;
  }


  public PosData requestToken(Boolean requestToken) {
    this.requestToken = requestToken;
    return this;
  }

  public PosData fullReport(Boolean fullReport){
    this.fullReport = fullReport;
    return this;
  }

  public String acquirerDiscretionaryData() {
    return acquirerDiscretionaryData;
  }

  public String myCCVShopLocationID() {
    return myCCVShopLocationID;
  }

  public String approvalCode() {
    return approvalCode;
  }

  public String token() {
    return token;
  }

  public String relatedRequestType() {
    return relatedRequestType;
  }

  public String merchantReference() {
    return merchantReference;
  }

  public String shiftNumber() {
    return shiftNumber;
  }

  public Boolean adjustment() {
    return adjustment;
  }

  public String languageCode() {
    return languageCode;
  }

  public boolean supportOfPartialApproval() {
    return supportOfPartialApproval;
  }

  public Boolean requestTransactionInformation() {
    return requestTransactionInformation;
  }

  public Boolean includeFlexo() {
    return includeFlexo;
  }

  public Boolean includeCardTunnel() {
    return includeCardTunnel;
  }

  public Boolean requestListOfOpenPreAuthorisations() {
    return requestListOfOpenPreAuthorisations;
  }

  public Boolean requestToken() {
    return requestToken;
  }

  public Boolean fullReport(){
    return fullReport;
  }
}
