/*
 * Request side of the age check: a value string and an extendedVerification flag, a primitive that
 * defaults to false when unset.
 */
package eu.elnerex.mapi.core.api.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The age check a card read asks for.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class AgeVerification {

    private String value;
    private boolean extendedVerification;
}
