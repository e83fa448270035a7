/*
 * Pairs a TokenPurpose with the token string; Lombok's builder and constructors fill both fields.
 */
package eu.elnerex.mapi.core.api.response.result;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A token that tracks a card across transactions.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class TrackingToken {

    private eu.elnerex.mapi.core.api.request.TokenPurpose tokenPurpose;
    private String token;

    /**
     * Returns the same field as Lombok's fluent tokenPurpose(); the value may be null, which is
     * what TokenPurpose.byValue gives for an unmatched string.
     */
    public eu.elnerex.mapi.core.api.request.TokenPurpose getTokenPurpose() {
        return tokenPurpose;
    }
}
