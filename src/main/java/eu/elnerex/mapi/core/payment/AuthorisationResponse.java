/*
 * Holds the acquirer ID, timestamp and approval code of a host authorisation as strings, built
 * with the Lombok builder or constructors and read through fluent getters only.
 */
package eu.elnerex.mapi.core.payment;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The host's authorisation answer for a payment.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class AuthorisationResponse {

    private String acquirerID;
    private String timeStamp;
    private String approvalCode;
}
