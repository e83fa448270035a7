// Stand-in for the Adyen Java API library (not served): the nexo amounts the terminal authorised.
package com.adyen.model.nexo;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AmountsResp {
    private String currency;
    private BigDecimal authorizedAmount;
    private BigDecimal tipAmount;
}
