/*
 * Holds the lines to display, read through the fluent lines() getter; Lombok stores the list given
 * to the constructor or builder without copying it.
 */
package eu.elnerex.mapi.core.api.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Text to show on the terminal display.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class DisplayRequest {

    private java.util.List<String> lines;
}
