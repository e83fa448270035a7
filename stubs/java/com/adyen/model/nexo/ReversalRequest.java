// Stand-in for the Adyen Java API library (not served): the nexo reversal request.
package com.adyen.model.nexo;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ReversalRequest {
    private OriginalPOITransaction originalPOITransaction;
    private SaleData saleData;
    private ReversalReasonType reversalReason;
    private BigDecimal reversedAmount;
}
