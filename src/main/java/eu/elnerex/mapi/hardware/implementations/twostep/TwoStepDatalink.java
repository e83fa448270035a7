/*
 * Implements a serial datalink that frames each outgoing message as STX, payload, ETX and an LRC
 * byte, and unframes incoming messages the same way. Incoming bytes are fed through a three-state
 * machine that waits for STX, ACK or NAK, then collects bytes up to ETX, and then checks the LRC.
 * A frame with a correct LRC is answered with ACK and passed to the callback without its ETX; a
 * bad one is answered with NAK. An outgoing message is kept until it is ACKed, and a NAK or a
 * 5-second timeout causes it to be resent up to three times before onLastMessageError is reported.
 */
package eu.elnerex.mapi.hardware.implementations.twostep;

import android.os.Handler;
import android.os.HandlerThread;

import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.hardware.interfaces.serial.ISerialPort;
import eu.elnerex.mapi.hardware.interfaces.twostep.IDatalink;

import java.io.IOException;

/*
Serial datalink layer: STX/ETX framing with LRC, ACK/NAK handling and resending on timeout
 */

public class TwoStepDatalink implements IDatalink {
    /**
     * The same 5000 ms limit is used both to wait for an ACK after sending and to receive a whole
     * frame after its STX.
     */
    private static final int ECR_TO_TERMINAL_TIMEOUT = 5000; // ECR - Terminal Timeout in ms
    private final ReceiveTimeoutRunnable receiveTimeoutRunnable = new ReceiveTimeoutRunnable();
    private final SendTimeoutRunnable sendTimeoutRunnable = new SendTimeoutRunnable();
    private final Handler twoStepHandler;
    /**
     * The state is volatile because ReceiveTimeoutRunnable resets it while processBytes reads and
     * changes it.
     */
    private volatile State state = State.GET_ACK_STX;
    private ISerialPort serialPort;
    private IDatalinkCallback datalinkCallback;
    /**
     * Holds the bytes received after STX up to and including ETX; messageLength counts them.
     * Frames longer than 1024 bytes are refused with a NAK.
     */
    private byte[] messageBuffer;
    private int messageLength;
    /**
     * The last framed message and retryCount are kept so that a NAK or a send timeout can resend
     * the message unchanged.
     */
    private byte[] lastSentMessage;
    private int retryCount;

    public TwoStepDatalink(ISerialPort Serial) {
        messageBuffer = new byte[1024];
        serialPort = Serial;

        // Serial callbacks and both timeout runnables are handled through this thread's Handler,
        // so the timeouts do not run on the caller's thread.
        HandlerThread twoStepHandlerThread = new HandlerThread("TwoStepThread");
        twoStepHandlerThread.start();

        twoStepHandler = new Handler(twoStepHandlerThread.getLooper());

        SerialReceiver serialReceiver = new SerialReceiver();
        serialPort.registerSerialCallback(twoStepHandler, serialReceiver);
    }


    @Override
    public void setDatalinkCallback(IDatalinkCallback datalinkCallback) {
        this.datalinkCallback = datalinkCallback;
    }

    private void sendAck() {
        try {
            serialPort.write(new byte[]{Commands.ACK}, 1);
        } catch (IOException e) {
            MPALogging.log("TwoStepDataLink: ", e);
        }

    }

    private void sendNak() {
        try {
            serialPort.write(new byte[]{Commands.NAK}, 1);
        } catch (IOException e) {
            MPALogging.log("TwoStepDataLink: ", e);
        }
    }

    @Override
    public synchronized void sendMessage(byte[] message) {
        // 3 = 1 STX + 1 ETX + lrc
        lastSentMessage = new byte[message.length + 3];
        lastSentMessage[0] = Commands.STX;
        System.arraycopy(message, 0, lastSentMessage, 1, message.length);
        lastSentMessage[message.length + 1] = Commands.ETX;

        // The LRC is the XOR of the payload and ETX, without STX. For the payload 0x41 the frame
        // is 02 41 03 42, since 0x41 XOR 0x03 is 0x42.
        byte lrc = calculateLrc(lastSentMessage, 1, message.length + 1);
        lastSentMessage[lastSentMessage.length - 1] = lrc;

        try {
            serialPort.write(lastSentMessage, lastSentMessage.length);
        } catch (IOException e) {
            MPALogging.log("TwoStepDataLink: ", e);
        }

        // Each new message resets the retry counter and starts waiting 5 seconds for an ACK.
        retryCount = 0;
        twoStepHandler.postDelayed(sendTimeoutRunnable, ECR_TO_TERMINAL_TIMEOUT);
    }

    private void ackReceived() {
        // Cancelling the pending send timeout stops a resend after the peer has already
        // acknowledged the message.
        twoStepHandler.removeCallbacks(sendTimeoutRunnable);

        if (datalinkCallback != null) {
            datalinkCallback.onLastMessageSent();
        }
    }

    private void nakReceived() {
        twoStepHandler.removeCallbacks(sendTimeoutRunnable);

        resendLastMessageIfAny();
    }

    /*
        Resend the last message after a NAK or a send timeout, at most three times
     */
    private void resendLastMessageIfAny() {
        // retryCount reaches 3 after three resends, so a message is written at most four times in
        // total. The first failure after that, or any NAK or timeout when nothing has been sent,
        // reports onLastMessageError.
        if (lastSentMessage != null && lastSentMessage.length != 0 && retryCount < 3) {
            retryCount++;
            try {
                serialPort.write(lastSentMessage, lastSentMessage.length);
            } catch (IOException e) {
                MPALogging.log("TwoStepDataLink: ", e);
            }
            twoStepHandler.postDelayed(sendTimeoutRunnable, ECR_TO_TERMINAL_TIMEOUT);
        } else if (datalinkCallback != null) {
            // nothing to resend or retries exhausted
            datalinkCallback.onLastMessageError();
        }
    }

    /*
        Receive bytes from the com port.
     */
    private void processBytes(byte[] data, int dataSize) {
        Log(" Processing received bytes: " + new String(data, 0, dataSize));
        for (int i = 0; i < dataSize; i++) {
            // The state carries over between calls, so a frame split across several reads is still
            // put back together.
            switch (state) {
                case GET_ACK_STX:
                    // ACK and NAK count as replies only in this state. While a frame is being
                    // collected they are stored as ordinary data, and other stray bytes are
                    // ignored.
                    if (data[i] == Commands.STX) {
                        messageLength = 0;
                        state = State.GET_DATA;
                        twoStepHandler.postDelayed(receiveTimeoutRunnable, ECR_TO_TERMINAL_TIMEOUT);
                    } else if (data[i] == Commands.ACK) {
                        Log("ACK received");
                        ackReceived();
                    } else if (data[i] == Commands.NAK) {
                        Log("NAK received");
                        nakReceived();
                    }
                    break;
                case GET_DATA:
                    // The 1025th data byte resets the state and sends NAK. The rest of that frame
                    // is then read in GET_ACK_STX and ignored, except for any STX, ACK or NAK
                    // bytes in it.
                    if (messageLength >= messageBuffer.length) {
                        twoStepHandler.removeCallbacks(receiveTimeoutRunnable);
                        state = State.GET_ACK_STX;
                        Log("Send NAK (message too long)");
                        sendNak();
                        break;
                    }

                    messageBuffer[messageLength++] = data[i];

                    if (data[i] == Commands.ETX) {
                        state = State.GET_LRC;
                    }

                    break;
                case GET_LRC:
                    twoStepHandler.removeCallbacks(receiveTimeoutRunnable);

                    // The LRC is taken over the stored bytes, including ETX, which matches the way
                    // sendMessage computes it.
                    byte calculatedLrc = calculateLrc(messageBuffer, 0, messageLength);
                    state = State.GET_ACK_STX;

                    if (data[i] == calculatedLrc) {
                        Log("Send ACK (LRC OK)");
                        sendAck();
                        messageReceived();
                    } else {
                        Log("Send NAK (LRC not OK)");
                        sendNak();
                    }
            }
        }
    }

    /**
     * XORs len bytes starting at offset. An empty range gives 0.
     */
    private byte calculateLrc(byte[] arr, int offset, int len) {
        byte lrc = 0;
        for (int i = offset; i < offset + len; i++) {
            lrc ^= arr[i];
        }

        return lrc;
    }

    private void messageReceived() {
        if (datalinkCallback != null) {
            // Remove the ETX from the array before notifying the higher layers
            int payloadLength = messageLength - 1;
            // For a stored "AB" followed by ETX, messageLength is 3 and the payload is the 2 bytes
            // "AB".
            byte[] payload = new byte[payloadLength];
            System.arraycopy(messageBuffer, 0, payload, 0, payloadLength);
            datalinkCallback.onMessageReceived(payload);
        }
    }

    private void Log(String text) {
        MPALogging.log("(TwoStepDataLink) " + text);
    }

    private static class Commands {
        static final byte STX = 0x02;
        static final byte ETX = 0x03;
        static final byte ACK = 0x06;
        static final byte NAK = 0x15;
    }

    private enum State {
        GET_ACK_STX, // Wait for an ACK (for a previously sent message) or STX (received a command)
        GET_DATA,    // Collecting the data received between STX-ETX
        GET_LRC      // Waiting for the LRC
    }

    private class ReceiveTimeoutRunnable implements Runnable {
        @Override
        public void run() {
            Log("Receive timeout");
            // Only the state is reset. No NAK is sent, and a partly received frame is dropped when
            // the next STX sets messageLength back to 0.
            state = State.GET_ACK_STX;
        }
    }

    private class SendTimeoutRunnable implements Runnable {
        @Override
        public void run() {
            Log("Send timeout");
            resendLastMessageIfAny();
        }
    }

    private class SerialReceiver implements ISerialPort.ISerialCallback {

        /**
         * This buffer is reused for every read, and processBytes handles only the first bytesRead
         * bytes of it.
         */
        byte[] bytesReceived = new byte[1024];

        @Override
        public boolean onDataAvailable(ISerialPort serialPort) {
            try {
                int bytesRead = serialPort.read(bytesReceived, bytesReceived.length);
                processBytes(bytesReceived, bytesRead);
            } catch (IOException e) {
                MPALogging.log("TwoStepDataLink: ", e);
            }
            return true;
        }

        @Override
        public void onError(ISerialPort serialPort, int i) {
            MPALogging.log("TwoStepDataLink port: " + serialPort + ", error: " + i);
        }
    }
}
