/*
 * Keeps a response's PrivateData values by name in insertion order, in a copy of the map passed
 * in.
 */
package eu.elnerex.mapi.core.api.response.result.privateData;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.ToString;

/**
 * The PrivateData of a terminal's response, as its named values.
 */
@ToString
public class PrivateDataResponse implements PrivateData {

    private final Map<String, String> values;

    public PrivateDataResponse(Map<String, String> values) {
        this.values = new LinkedHashMap<>(values);
    }

    /**
     * A read-only view, so callers cannot change the stored values.
     */
    public Map<String, String> values() {
        return Collections.unmodifiableMap(values);
    }

    /**
     * Null for an absent name.
     */
    public String value(String name) {
        return values.get(name);
    }
}
