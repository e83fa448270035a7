// Stand-in for the Adyen Java API library (not served): the nexo response message.
package com.adyen.model.nexo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SaleToPOIResponse {
    private MessageHeader messageHeader;
    private PaymentResponse paymentResponse;
    private ReversalResponse reversalResponse;
    private DiagnosisResponse diagnosisResponse;
    private PrintResponse printResponse;
}
