/*
 * Holds three independent flags for the checks a terminal asks for before a payment completes;
 * Lombok supplies the constructors, builder and toString, while the is-getters are written out.
 */
package eu.elnerex.mapi.core;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Which checks the terminal asks for before a payment is complete.
 */
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class PaymentAuthenticationDetails {

    /**
     * These are primitive booleans, so the no-args constructor and an empty builder both leave
     * every check false.
     */
    private boolean customerIdentificationRequired;
    private boolean customerSignatureRequired;
    private boolean merchantSignatureRequired;

    public boolean isCustomerIdentificationRequired() {
        return customerIdentificationRequired;
    }

    public boolean isCustomerSignatureRequired() {
        return customerSignatureRequired;
    }

    public boolean isMerchantSignatureRequired() {
        return merchantSignatureRequired;
    }
}
