// Stand-in for the Adyen Java API library (not served): the nexo kind of a payment; JSON and XML use the value.
package com.adyen.model.nexo;

import javax.xml.bind.annotation.XmlEnumValue;

public enum PaymentType {
    @XmlEnumValue("Normal")
    NORMAL("Normal"),
    @XmlEnumValue("Refund")
    REFUND("Refund");

    private final String value;

    PaymentType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static PaymentType fromValue(String value) {
        for (PaymentType type : values()) {
            if (type.value.equals(value)) return type;
        }
        throw new IllegalArgumentException("not a PaymentType: " + value);
    }
}
