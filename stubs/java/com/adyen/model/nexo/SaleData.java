// Stand-in for the Adyen Java API library (not served): the nexo sale side of a transaction.
package com.adyen.model.nexo;

import com.adyen.model.terminal.SaleToAcquirerData;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SaleData {
    private TransactionIdentification saleTransactionID;
    private SaleToAcquirerData saleToAcquirerData;
}
