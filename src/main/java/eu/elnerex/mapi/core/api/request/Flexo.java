/*
 * XML-mapped description of a custom instruction, naming a service and a script plus their
 * parameters, annotated for both JAXB and Simple XML so either library can read or write it.
 */
package eu.elnerex.mapi.core.api.request;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.ElementList;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import java.util.List;

@Getter
@Accessors(fluent = true)
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Flexo {

    @XmlAttribute(name = "ServiceName")
    @Attribute(name = "ServiceName", required = false)
    private String serviceName;

    @XmlAttribute(name = "ScriptName")
    @Attribute(name = "ScriptName", required = false)
    private String scriptName;

    /**
     * Inline mapping puts each Param directly under the Flexo element with no wrapper; since it is
     * not required, the list stays null when absent.
     */
    @XmlElement(name = "Param")
    @ElementList(entry = "Param", inline = true, required = false)
    private List<Param> param;
}
