/*
 * Wraps the single string shown as sub text on the customer display, with the Lombok builder,
 * constructors and a fluent text() getter.
 */
package eu.elnerex.mapi.core.payment;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Sub text for the customer display.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class DisplayTextRequest {

    private String text;
}
