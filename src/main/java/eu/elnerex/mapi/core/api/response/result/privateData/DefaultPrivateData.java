package eu.elnerex.mapi.core.api.response.result.privateData;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.ToString;

/**
 * A PrivateData element read or written as its named values: each attribute and each child
 * element of the element, by name, in order.
 */
@ToString
public class DefaultPrivateData implements PrivateData {

    private final Map<String, String> values;

    public DefaultPrivateData(Map<String, String> values) {
        this.values = new LinkedHashMap<>(values);
    }

    public Map<String, String> values() {
        return Collections.unmodifiableMap(values);
    }

    public String value(String name) {
        return values.get(name);
    }
}
