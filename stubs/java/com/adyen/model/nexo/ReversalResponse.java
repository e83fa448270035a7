// Stand-in for the Adyen Java API library (not served): the nexo answer to a reversal request.
package com.adyen.model.nexo;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ReversalResponse {
    private Response response;
    private POIData POIData;
    private BigDecimal reversedAmount;
}
