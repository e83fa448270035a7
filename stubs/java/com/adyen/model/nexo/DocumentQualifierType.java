// Stand-in for the Adyen Java API library (not served): the nexo kind of a printed document; JSON and XML use the value.
package com.adyen.model.nexo;

import javax.xml.bind.annotation.XmlEnumValue;

public enum DocumentQualifierType {
    @XmlEnumValue("Document")
    DOCUMENT("Document");

    private final String value;

    DocumentQualifierType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static DocumentQualifierType fromValue(String value) {
        for (DocumentQualifierType type : values()) {
            if (type.value.equals(value)) return type;
        }
        throw new IllegalArgumentException("not a DocumentQualifierType: " + value);
    }
}
