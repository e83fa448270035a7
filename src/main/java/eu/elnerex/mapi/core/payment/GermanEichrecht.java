/*
 * Carries a payment's Eichrecht data as one string, created with the Lombok builder or
 * constructors and read through data().
 */
package eu.elnerex.mapi.core.payment;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Calibration-law (Eichrecht) data sent with a payment.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class GermanEichrecht {

    private String data;
}
