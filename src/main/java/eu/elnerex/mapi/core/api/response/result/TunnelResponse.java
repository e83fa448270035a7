/*
 * Wraps one data string returned through the tunnel, read with the fluent data(); nothing parses
 * or checks it.
 */
package eu.elnerex.mapi.core.api.response.result;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Data tunnelled back from the terminal.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class TunnelResponse {

    private String data;
}
