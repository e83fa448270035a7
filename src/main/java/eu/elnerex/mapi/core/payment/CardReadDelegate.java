/*
 * Callback for a card read; implementors must handle success, a failure state and an error, while
 * terminal output lines and the card UID do nothing by default.
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.requests.ResultState;

import java.util.List;

/**
 * Receives the outcome of a card read.
 */
public interface CardReadDelegate {
    void onSuccess(CardReadResult result);

    void onFailure(ResultState state);

    void onError(Error error);

    default void showTerminalOutputLines(List<TextLine> lines) {
    }

    default void cardUID(String uid) {
    }
}
