// Stand-in for the Adyen Java API library (not served): the nexo result of a payment.
package com.adyen.model.nexo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PaymentResult {
    private PaymentType paymentType;
    private AmountsResp amountsResp;
}
