package eu.elnerex.mapi.core.api.response.result;

import eu.elnerex.mapi.core.Result;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

/**
 * The result of a token request (card UID, tracking token).
 */
@Getter
@Accessors(fluent = true)
@SuperBuilder
@ToString(callSuper = true)
public class TokenResult extends Result {

    private String cardUID;
}
