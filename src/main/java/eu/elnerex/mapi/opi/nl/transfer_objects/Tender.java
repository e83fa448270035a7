/*
 * Carries the tender part of a payment message (amount, language code, host and POS correlation
 * IDs and the authorisation block), bound to XML through both jakarta and simpleframework
 * annotations. Instances come from a private no-argument constructor or from TenderBuilder, whose
 * build() passes the collected values to the private all-arguments constructor. Tender has no
 * setters, so its own methods never change it after construction. The authorisation is not handed
 * out directly; each read converts it into an AuthorisationResponse.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.payment.AuthorisationResponse;
import eu.elnerex.mapi.opi.core.Authorisation;
import eu.elnerex.mapi.opi.nl.util.TotalAmountConverter;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.convert.Convert;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.ToString;

public class Tender {

  @XmlAttribute(name = "LanguageCode")
  @Attribute(name = "LanguageCode", required = false)
  private String languageCode;

  @XmlElement(name = "TotalAmount")
  @Element(name = "TotalAmount", required = false)
  @Convert(TotalAmountConverter.class)
  private TotalAmount totalAmount;

  @XmlElement(name = "Authorisation")
  @Element(name = "Authorisation", required = false)
  private Authorisation authorisation;

  @XmlElement(name = "HostCorrelationID")
  @Element(name = "HostCorrelationID", required = false)
  private String hostCorrelationID;

  @XmlElement(name = "POSCorrelationID")
  @Element(name = "POSCorrelationID", required = false)
  private String posCorrelationID;

  public static TenderBuilder builder() {
    return new TenderBuilder();
  }

  public String languageCode() {
    return languageCode;
  }

  public TotalAmount totalAmount() {
    return totalAmount;
  }

  /**
   * Builds a new AuthorisationResponse from fourteen Authorisation accessors on every call, so two
   * calls give two separate objects. The argument order must match that constructor's parameter
   * order. Returns null when no Authorisation was parsed or built in.
   */
  public AuthorisationResponse authorisationResponse() {
    if (authorisation != null) {
      return new AuthorisationResponse(
          authorisation.timestamp(),
          authorisation.approvalCode(),
          authorisation.maskedCardNumber(),
          authorisation.acquirerBatch(),
          authorisation.cardCircuit(),
          authorisation.receiptCopies(),
          authorisation.requestCustomerSignature(),
          authorisation.requestMerchantSignature(),
          authorisation.requestCustomerIdentification(),
          authorisation.suppressPrintVat(),
          authorisation.suppressPrintAmount(),
          authorisation.trxReferenceNumber(),
          authorisation.token(),
          authorisation.cardToken()
      );
    }
    return null;
  }

  public String hostCorrelationID() {
    return hostCorrelationID;
  }

  public String posCorrelationID() {
    return posCorrelationID;
  }

  /**
   * Leaves all fields null; code outside Tender can reach it only through reflection.
   */
  private Tender() {
  }

  private Tender(String languageCode, TotalAmount totalAmount, Authorisation authorisation, String hostCorrelationID,
      String posCorrelationID) {
    this.languageCode = languageCode;
    this.totalAmount = totalAmount;
    this.authorisation = authorisation;
    this.hostCorrelationID = hostCorrelationID;
    this.posCorrelationID = posCorrelationID;
  }

  /**
   * A hand-written builder. Lombok adds only a no-argument constructor with MODULE access and a
   * toString that prints the collected values, so code elsewhere gets one through
   * Tender.builder().
   */
  @NoArgsConstructor(access = AccessLevel.MODULE)
  @ToString
  public static class TenderBuilder {

    private String languageCode;


    private TotalAmount totalAmount;

    private Authorisation authorisation;

    private String hostCorrelationID;

    private String posCorrelationID;

    public TenderBuilder authorisation(Authorisation authorisation) {
      this.authorisation = authorisation;
      return this;
    }

    /**
     * Does no checks: fields that were never set stay null in the Tender, and a Tender built
     * without an authorisation returns null from authorisationResponse().
     */
    public Tender build() {
      return new Tender(languageCode, totalAmount, authorisation, hostCorrelationID, posCorrelationID);
    }

    public TenderBuilder hostCorrelationID(String hostCorrelationID) {
      this.hostCorrelationID = hostCorrelationID;
      return this;
    }

    public TenderBuilder languageCode(String languageCode) {
      this.languageCode = languageCode;
      return this;
    }

    public TenderBuilder posCorrelationID(String posCorrelationID) {
      this.posCorrelationID = posCorrelationID;
      return this;
    }

    public TenderBuilder totalAmount(TotalAmount totalAmount) {
      this.totalAmount = totalAmount;
      return this;
    }
  }
}
