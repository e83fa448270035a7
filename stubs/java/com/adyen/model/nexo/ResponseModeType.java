// Stand-in for the Adyen Java API library (not served): the nexo when a print is answered; JSON and XML use the value.
package com.adyen.model.nexo;

import javax.xml.bind.annotation.XmlEnumValue;

public enum ResponseModeType {
    @XmlEnumValue("PrintEnd")
    PRINT_END("PrintEnd");

    private final String value;

    ResponseModeType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static ResponseModeType fromValue(String value) {
        for (ResponseModeType type : values()) {
            if (type.value.equals(value)) return type;
        }
        throw new IllegalArgumentException("not a ResponseModeType: " + value);
    }
}
