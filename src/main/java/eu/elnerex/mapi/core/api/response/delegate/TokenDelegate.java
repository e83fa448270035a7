package eu.elnerex.mapi.core.api.response.delegate;

import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.api.response.result.TokenResult;

/**
 * Receives the outcome of a token request (card UID, tracking token).
 */
public interface TokenDelegate {
    void onTokenSuccess(TokenResult result);

    void onError(Error error);

    default void cardUID(String uid) {
    }
}
