/*
 * Models the ServiceRequest XML element, adding an optional target string, event and Flexo block
 * to what AbstractServiceRequest holds. Lombok generates fluent getters, both constructors and a
 * SuperBuilder that also sets the inherited fields.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.api.request.Flexo;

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
@Root(name = "ServiceRequest")
public class ServiceRequest extends AbstractServiceRequest {

  @XmlElement(name = "Target")
  @Element(name = "Target", required = false)
  private String target;
  @XmlElement(name = "Event")
  @Element(name = "Event", required = false)
  protected Event event;
  @XmlElement(name = "Flexo")
  @Element(name = "Flexo", required = false)
  private Flexo flexo;

  /**
   * Unlike the printer-status getters in PosData, an unmatched target yields null instead of
   * failing, so callers must check the result.
   */
  public TargetType targetType() {
    return TargetType.findByValue(target).orElse(null);
  }

}
