/*
 * Wraps one data string for the tunnel, read through the fluent data(); Lombok sets it without
 * checks.
 */
package eu.elnerex.mapi.core.api.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Data tunnelled to the terminal.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class TunnelRequest {

    private String data;
}
