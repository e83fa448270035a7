/*
 * One Flexo parameter from the terminal as a name and a value, both strings, with the Lombok
 * builder, constructors and fluent getters.
 */
package eu.elnerex.mapi.core.payment;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * One named Flexo parameter from the terminal.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class FlexoParameter {

    private String name;
    private String value;
}
