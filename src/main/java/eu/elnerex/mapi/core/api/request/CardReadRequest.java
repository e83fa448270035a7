/*
 * Options for a card read: the age check, a hash algorithm with its customer salt index, and the
 * reader switches.
 */
package eu.elnerex.mapi.core.api.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * What a card read asks of the terminal.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class CardReadRequest {

    private AgeVerification ageVerification;
    private eu.elnerex.mapi.core.payment.HashAlgorithm hashAlgorithm;
    private String customerSaltIndex;
    /**
     * These are Boolean objects, so each switch can stay null, which is distinct from false, when
     * not set.
     */
    private Boolean chip;
    private Boolean contactless;
    private Boolean magneticStripe;
    private Boolean readMifareUID;
}
