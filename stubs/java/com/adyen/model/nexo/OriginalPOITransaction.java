// Stand-in for the Adyen Java API library (not served): the nexo transaction a reversal refers to.
package com.adyen.model.nexo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OriginalPOITransaction {
    private TransactionIdentification POITransactionID;
}
