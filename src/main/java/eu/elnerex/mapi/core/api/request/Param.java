/*
 * Single named parameter inside a Flexo element, mapped to XML for both JAXB and Simple XML.
 */
package eu.elnerex.mapi.core.api.request;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlValue;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Text;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Param {

    @XmlAttribute(name = "Name", required = false)
    @Attribute(name = "Name", required = false)
    private String name;

    /**
     * The element's text becomes the value, so <Param Name="a">b</Param> gives name "a" and value
     * "b".
     */
    @XmlValue
    @Text(required = false)
    private String value;
}
