/*
 * Wraps the list of CardCircuit values a payment may use; the list is kept by reference and is
 * null when left unset.
 */
package eu.elnerex.mapi.core.api.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The card schemes a payment may use.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class CardCircuitCollectionRequest {

    private java.util.List<eu.elnerex.mapi.core.payment.CardCircuit> cardCircuits;
}
