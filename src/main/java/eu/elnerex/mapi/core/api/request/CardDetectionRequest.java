/*
 * Request for card detection, built through the Lombok builder or the all-args constructor, with
 * fluent read-only getters such as requestId().
 */
package eu.elnerex.mapi.core.api.request;

import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.preAuthorisation.Environment;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@Builder
public class CardDetectionRequest {

    private final String requestId;
    private final TokenPurpose tokenPurpose;
    private final Money amount;
    /**
     * Left unset on the builder, these primitive flags default to false.
     */
    private final boolean includeFlexo;
    private final boolean includeCardTunnel;
    private final Environment environment;
    private final TokenItem tokenItem;
}
