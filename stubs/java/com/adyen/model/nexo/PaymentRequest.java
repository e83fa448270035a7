// Stand-in for the Adyen Java API library (not served): the nexo payment request.
package com.adyen.model.nexo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PaymentRequest {
    private SaleData saleData;
    private PaymentTransaction paymentTransaction;
    private PaymentData paymentData;
}
