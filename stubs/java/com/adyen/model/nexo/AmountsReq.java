// Stand-in for the Adyen Java API library (not served): the nexo amounts asked for.
package com.adyen.model.nexo;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AmountsReq {
    private String currency;
    private BigDecimal requestedAmount;
}
