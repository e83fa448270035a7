/*
 * Wraps the administration operation type, whose description() gives the private data type, so
 * CONFIG_DATA stands for ConfigData.
 */
package eu.elnerex.mapi.core.api.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A terminal administration operation.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class TerminalAdministrationRequest {

    private TerminalAdministrationOperationType type;
}
