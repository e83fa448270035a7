package eu.elnerex.mapi.core.payment;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A card scheme the terminal accepts, with the module that serves it.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class CardCircuits {

    private String displayName;
    private String module;
    private String cardCircuit;

    public String getDisplayName() {
        return displayName;
    }

    public String getModule() {
        return module;
    }

    public String getCardCircuit() {
        return cardCircuit;
    }
}
