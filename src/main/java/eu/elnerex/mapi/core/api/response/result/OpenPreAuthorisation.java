/*
 * Holds an open pre-authorisation's TrackingToken and its PreAuthReferenceRequest reference, with
 * fluent getters; nothing checks either field, so a builder left unset gives nulls.
 */
package eu.elnerex.mapi.core.api.response.result;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A pre-authorisation that is still open.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class OpenPreAuthorisation {

    private TrackingToken trackingToken;
    private eu.elnerex.mapi.core.payment.preAuthorisation.PreAuthReferenceRequest preAuthReference;
}
