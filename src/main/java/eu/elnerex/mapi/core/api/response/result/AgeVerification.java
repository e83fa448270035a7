/*
 * Result side of an age check, with the same simple name as the request class; verified is a
 * Boolean, so it can be null as well as true or false.
 */
package eu.elnerex.mapi.core.api.response.result;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The outcome of an age check.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class AgeVerification {

    private String value;
    private Boolean verified;
}
