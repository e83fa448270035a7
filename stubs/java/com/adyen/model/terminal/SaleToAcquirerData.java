// Stand-in for the Adyen Java API library (not served): data the point of sale hands on to the
// acquirer with a transaction.
package com.adyen.model.terminal;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SaleToAcquirerData {
    private String tenderOption;
    private String currency;
}
