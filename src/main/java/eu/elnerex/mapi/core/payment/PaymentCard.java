/*
 * The card of a payment, with PAN, PAN hash and expiry date. The scheme stays a raw string here
 * rather than a CardCircuit.
 */
package eu.elnerex.mapi.core.payment;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The card a payment was made with.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class PaymentCard {

    private String cardCircuit;
    private String pan;
    private String panHash;
    private String expiryDate;
}
