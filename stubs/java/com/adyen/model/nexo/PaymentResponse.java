// Stand-in for the Adyen Java API library (not served): the nexo answer to a payment request.
package com.adyen.model.nexo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PaymentResponse {
    private Response response;
    private SaleData saleData;
    private POIData POIData;
    private PaymentResult paymentResult;
}
