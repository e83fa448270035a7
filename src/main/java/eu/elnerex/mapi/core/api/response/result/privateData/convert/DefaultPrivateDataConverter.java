package eu.elnerex.mapi.core.api.response.result.privateData.convert;

import eu.elnerex.mapi.core.api.response.result.privateData.DefaultPrivateData;

import hidden.org.simpleframework.xml.convert.Converter;
import hidden.org.simpleframework.xml.stream.InputNode;
import hidden.org.simpleframework.xml.stream.NodeMap;
import hidden.org.simpleframework.xml.stream.OutputNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a PrivateData element into its named values and writes them back as child elements. The
 * type attribute that the serializer adds for a field declared as the PrivateData interface is
 * dropped, because the terminal does not know it.
 */
public class DefaultPrivateDataConverter implements Converter<DefaultPrivateData> {

    @Override
    public DefaultPrivateData read(InputNode node) throws Exception {
        return new DefaultPrivateData(readValues(node));
    }

    @Override
    public void write(OutputNode node, DefaultPrivateData value) throws Exception {
        writeValues(node, value.values());
    }

    static Map<String, String> readValues(InputNode node) throws Exception {
        Map<String, String> values = new LinkedHashMap<>();
        NodeMap<InputNode> attributes = node.getAttributes();
        for (String name : attributes) {
            values.put(name, attributes.get(name).getValue());
        }
        InputNode child;
        while ((child = node.getNext()) != null) {
            values.put(child.getName(), child.getValue());
        }
        return values;
    }

    static void writeValues(OutputNode node, Map<String, String> values) throws Exception {
        node.getAttributes().remove("class");
        for (Map.Entry<String, String> entry : values.entrySet()) {
            node.getChild(entry.getKey()).setValue(entry.getValue());
        }
    }
}
