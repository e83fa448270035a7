// Stand-in for the Adyen Java API library (not served): the nexo format of content to print; JSON and XML use the value.
package com.adyen.model.nexo;

import javax.xml.bind.annotation.XmlEnumValue;

public enum OutputFormatType {
    @XmlEnumValue("XHTML")
    XHTML("XHTML");

    private final String value;

    OutputFormatType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static OutputFormatType fromValue(String value) {
        for (OutputFormatType type : values()) {
            if (type.value.equals(value)) return type;
        }
        throw new IllegalArgumentException("not a OutputFormatType: " + value);
    }
}
