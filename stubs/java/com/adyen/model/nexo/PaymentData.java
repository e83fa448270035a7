// Stand-in for the Adyen Java API library (not served): the nexo kind of a payment request.
package com.adyen.model.nexo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PaymentData {
    private PaymentType paymentType;
}
