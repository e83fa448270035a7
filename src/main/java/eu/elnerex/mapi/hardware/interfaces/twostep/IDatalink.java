/*
 * Sends whole messages over a two-step link. It reports each received message, and whether the
 * last sent message went out or failed, through the callback that was set.
 */
package eu.elnerex.mapi.hardware.interfaces.twostep;

/**
 * The message layer of a two-step link.
 */
public interface IDatalink {
    void setDatalinkCallback(IDatalinkCallback callback);

    void sendMessage(byte[] message);

    interface IDatalinkCallback {
        void onMessageReceived(byte[] message);

        void onLastMessageError();

        void onLastMessageSent();
    }
}
