/*
 * Wraps the Money amount to pre-authorise; Lombok's builder and constructors set it without
 * checks, so a no-args instance holds null.
 */
package eu.elnerex.mapi.core.api.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A pre-authorisation of an amount.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class PreAuthorisationRequest {

    private eu.elnerex.mapi.core.payment.Money amount;
}
