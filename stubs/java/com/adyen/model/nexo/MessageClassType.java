// Stand-in for the Adyen Java API library (not served): the nexo class of a message; JSON and XML use the value.
package com.adyen.model.nexo;

import javax.xml.bind.annotation.XmlEnumValue;

public enum MessageClassType {
    @XmlEnumValue("Service")
    SERVICE("Service"),
    @XmlEnumValue("Device")
    DEVICE("Device");

    private final String value;

    MessageClassType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static MessageClassType fromValue(String value) {
        for (MessageClassType type : values()) {
            if (type.value.equals(value)) return type;
        }
        throw new IllegalArgumentException("not a MessageClassType: " + value);
    }
}
