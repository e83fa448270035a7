/*
 * Immutable online-agent request that carries an application id together with optional display,
 * tunnel and Flexo sub-requests.
 */
package eu.elnerex.mapi.core.api.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@Builder
public class OnlineAgentRequest {

    private final String applicationId;
    private final DisplayRequest displayRequest;
    private final TunnelRequest tunnelRequest;
    private final Flexo flexoRequest;
}
