// Stand-in for the Adyen Java API library (not served): the nexo terminal side of a transaction.
package com.adyen.model.nexo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class POIData {
    private TransactionIdentification POITransactionID;
}
