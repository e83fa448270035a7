/*
 * Holds a pre-authorisation's reference together with a version string, both plain strings, built
 * with the Lombok builder or constructors.
 */
package eu.elnerex.mapi.core.payment.preAuthorisation;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The reference of a pre-authorisation.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class PreAuthReferenceRequest {

    private String version;
    private String authReference;
}
