package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.Result;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

/**
 * The status of the card readers.
 */
@Getter
@Accessors(fluent = true)
@SuperBuilder
@ToString(callSuper = true)
public class CardReaderResult extends Result {
}
