// Stand-in for the Adyen Java API library (not served): the nexo request message.
package com.adyen.model.nexo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SaleToPOIRequest {
    private MessageHeader messageHeader;
    private PaymentRequest paymentRequest;
    private ReversalRequest reversalRequest;
    private AbortRequest abortRequest;
    private DiagnosisRequest diagnosisRequest;
    private PrintRequest printRequest;
}
