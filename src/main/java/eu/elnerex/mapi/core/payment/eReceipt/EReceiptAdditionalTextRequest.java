/*
 * Wraps the extra text for an electronic receipt as one string, with the Lombok builder,
 * constructors and a fluent text() getter.
 */
package eu.elnerex.mapi.core.payment.eReceipt;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Extra text for the electronic receipt.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class EReceiptAdditionalTextRequest {

    private String text;
}
