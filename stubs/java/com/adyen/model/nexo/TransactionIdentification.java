// Stand-in for the Adyen Java API library (not served): the nexo identification of a transaction.
package com.adyen.model.nexo;

import javax.xml.datatype.XMLGregorianCalendar;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TransactionIdentification {
    private String transactionID;
    private XMLGregorianCalendar timeStamp;
}
