/*
 * Echoes the request a response answers: its type and id as strings, and its overall result as a
 * ResultState, read through fluent getters.
 */
package eu.elnerex.mapi.core.payment;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The header of the request a response answers.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class OriginalHeader {

    private String requestType;
    private String requestId;
    private eu.elnerex.mapi.core.requests.ResultState overallResult;
}
