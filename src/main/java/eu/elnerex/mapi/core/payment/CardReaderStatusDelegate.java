/*
 * Callback for card reader status; onSuccess and onError(Error) must be implemented, while
 * onFailure and onError(MAPIError) do nothing by default.
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.result.Error;

/**
 * Receives the card reader status.
 */
public interface CardReaderStatusDelegate {
    void onSuccess(CardReaderResult result);

    void onError(Error error);

    default void onFailure(CardReaderResult result) {
    }

    default void onError(MAPIError error) {
    }
}
