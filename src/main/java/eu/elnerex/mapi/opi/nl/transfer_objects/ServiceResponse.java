/*
 * Models the ServiceResponse XML element on top of the fields of AbstractResponse. Each block is
 * marked required=false for simpleframework, so a parsed response leaves missing blocks null and
 * readers must check before use. Lombok supplies fluent getters without a get prefix, a
 * no-argument constructor for the binders, an all-arguments constructor, and a SuperBuilder that
 * also fills the inherited fields.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.api.request.Flexo;
import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;

import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.jakarta.xml.bind.annotation.XmlRootElement;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.Root;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
@NoArgsConstructor
@AllArgsConstructor
@Accessors(fluent = true)
@XmlRootElement
@Root(name = "ServiceResponse")
public class ServiceResponse extends AbstractResponse {

  @XmlElement(name = "OverallStatus")
  @Element(name = "OverallStatus", required = false)
  private OverallStatus overallStatus;
  @XmlElement(name = "Reconciliation")
  @Element(name = "Reconciliation", required = false)
  private Reconciliation reconciliation;
  @XmlElement(name = "CardCircuitCollection")
  @Element(name = "CardCircuitCollection", required = false)
  private ResponseCardCircuitCollection cardCircuitCollection;
  @XmlElement(name = "PreAuthorisationAdministration")
  @Element(name = "PreAuthorisationAdministration", required = false)
  private PreAuthorisationAdministration preAuthorisationAdministration;
  @XmlElement(name = "PrivateData")
  @Element(name = "PrivateData", required = false)
  private PrivateData privateData;
  /**
   * The same Flexo type as in ServiceRequest, so a Flexo block can travel in both the request and
   * the response.
   */
  @XmlElement(name = "Flexo")
  @Element(name = "Flexo", required = false)
  private Flexo flexo;
}
