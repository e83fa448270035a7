/*
 * Wraps the extra text for a printed receipt as one string, with the Lombok builder, constructors
 * and a fluent text() getter.
 */
package eu.elnerex.mapi.core.payment.receipt;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Extra text for the printed receipt.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class AdditionalReceiptTextRequest {

    private String text;
}
