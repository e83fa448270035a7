// Stand-in for the Adyen Java API library (not served): the nexo service a message belongs to; JSON and XML use the value.
package com.adyen.model.nexo;

import javax.xml.bind.annotation.XmlEnumValue;

public enum MessageCategoryType {
    @XmlEnumValue("Payment")
    PAYMENT("Payment"),
    @XmlEnumValue("Reversal")
    REVERSAL("Reversal"),
    @XmlEnumValue("Abort")
    ABORT("Abort"),
    @XmlEnumValue("Diagnosis")
    DIAGNOSIS("Diagnosis"),
    @XmlEnumValue("Print")
    PRINT("Print");

    private final String value;

    MessageCategoryType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static MessageCategoryType fromValue(String value) {
        for (MessageCategoryType type : values()) {
            if (type.value.equals(value)) return type;
        }
        throw new IllegalArgumentException("not a MessageCategoryType: " + value);
    }
}
