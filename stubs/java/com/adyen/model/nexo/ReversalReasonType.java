// Stand-in for the Adyen Java API library (not served): the nexo reason for a reversal; JSON and XML use the value.
package com.adyen.model.nexo;

import javax.xml.bind.annotation.XmlEnumValue;

public enum ReversalReasonType {
    @XmlEnumValue("CustCancel")
    CUST_CANCEL("CustCancel"),
    @XmlEnumValue("MerchantCancel")
    MERCHANT_CANCEL("MerchantCancel"),
    @XmlEnumValue("Malfunction")
    MALFUNCTION("Malfunction"),
    @XmlEnumValue("Unable2Compl")
    UNABLE_2_COMPL("Unable2Compl");

    private final String value;

    ReversalReasonType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static ReversalReasonType fromValue(String value) {
        for (ReversalReasonType type : values()) {
            if (type.value.equals(value)) return type;
        }
        throw new IllegalArgumentException("not a ReversalReasonType: " + value);
    }
}
