/*
 * Exposes the two-step transaction exchange as a module. The call order is initialize, then open,
 * then sendResponse any number of times, then close. open opens the serial port at 9600 baud, 7
 * data bits, even parity and 1 stop bit, and puts a TwoStepDatalink on it. The datalink callback
 * parses each received frame as a TransactionRequest. A valid request is passed to the listener.
 * An invalid one is answered at once with an error response. Every listener call, including the
 * delivery results of sent responses, is posted to the stored Handler.
 */
package eu.elnerex.mapi.hardware.implementations.twostep;

import android.content.Context;
import android.os.Handler;

import eu.elnerex.mapi.hardware.implementations.issuer.EIssuerInfo;
import eu.elnerex.mapi.hardware.implementations.module.ModuleAbstract;
import eu.elnerex.mapi.hardware.interfaces.module.Module;
import eu.elnerex.mapi.hardware.interfaces.serial.ESerialParity;
import eu.elnerex.mapi.hardware.interfaces.serial.ESerialPort;
import eu.elnerex.mapi.hardware.interfaces.serial.ISerialPort;
import eu.elnerex.mapi.hardware.interfaces.serial.ISerialPortModule;
import eu.elnerex.mapi.hardware.interfaces.twostep.IDatalink;
import eu.elnerex.mapi.hardware.interfaces.twostep.ITwoStep;

import java.io.IOException;

public class TwoStep extends ModuleAbstract implements ITwoStep, Module {
    private Context context;
    private ISerialPort serialPort;
    private IDatalink twoStepDatalink;
    private ITwoStepListener listener;
    private Handler handler;

    public TwoStep(Context context) {
        super();
        this.context = context;
    }

    @Override
    public String name() {
        return "Two Step Module";
    }

    /**
     * Set this before initialize to choose the thread the listener callbacks run on. Without it,
     * initialize creates a default Handler.
     */
    public TwoStep handler(Handler handler) {
        this.handler = handler;
        return this;
    }

    @Override
    public ITwoStep listener(ITwoStepListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void initialize() {
        // A no-argument Handler binds to the calling thread's Looper. Calling initialize on a
        // thread without a Looper therefore throws, and the listener callbacks then arrive on the
        // thread that called initialize.
        if (handler == null) {
            handler = new Handler();
        }
    }

    @Override
    public synchronized void open(ISerialPortModule portModule, ESerialPort port) throws IOException {
        // The line settings are fixed here. Callers choose only the port module and the port.
        serialPort = portModule.openSerialPort(port, 9600, 7, ESerialParity.EVEN, 1);
        twoStepDatalink = new TwoStepDatalink(serialPort);

        // The callback methods run on the datalink's own thread. Each one uses the handler field,
        // so initialize must have set it before any frame arrives.
        twoStepDatalink.setDatalinkCallback(new IDatalink.IDatalinkCallback() {
            @Override
            public void onMessageReceived(byte[] messageByteArray) {
                try {
                    final TransactionRequest transactionRequest = TransactionRequest.deserialize(messageByteArray);

                    if (listener != null) {
                        // The request is final so the posted Runnable can read its fields later on
                        // the handler's thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onTransactionRequestReceived(
                                        transactionRequest.TerminalNumber,
                                        transactionRequest.AmountCurrency,
                                        transactionRequest.AmountInCents,
                                        transactionRequest.TransactionType
                                );
                            }
                        });
                    }
                } catch (InvalidMessageException e) {
                    // The error response carries zeros and NoCardSwipe instead of the request's
                    // own values, because the request could not be parsed. Its result is the
                    // ETransactionResult from the check that failed.
                    final TransactionResponse transactionResponse = new TransactionResponse();
                    transactionResponse.TerminalNumber = 0;
                    transactionResponse.AmountInCents = 0;
                    transactionResponse.IssuerInfo = EIssuerInfo.NoCardSwipe;
                    transactionResponse.TransactionResult = e.TransactionResult;

                    byte[] transactionResponseBytes = transactionResponse.serialize();
                    // This reply goes through the same datalink as a normal response, so its ACK
                    // or failure also reaches onLastMessageSent or onLastMessageError.
                    twoStepDatalink.sendMessage(transactionResponseBytes);

                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onTransactionRequestErrorResponseSent(transactionResponse.TransactionResult);
                            }
                        });
                    }
                }
            }

            @Override
            public void onLastMessageError() {
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTransactionResponseDeliveryError();
                        }
                    });
                }
            }

            @Override
            public void onLastMessageSent() {
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTransactionResponseDelivered();
                        }
                    });
                }
            }
        });
    }

    @Override
    public synchronized void sendResponse(long terminalNumber, long amountInCents, EIssuerInfo issuerInfo, boolean successful) {
        TransactionResponse transactionResponse = new TransactionResponse();
        transactionResponse.TerminalNumber = terminalNumber;
        transactionResponse.AmountInCents = amountInCents;
        transactionResponse.IssuerInfo = issuerInfo;
        transactionResponse.TransactionResult = successful ? ETransactionResult.OK : ETransactionResult.NotOK;

        byte[] transactionResponseBytes = transactionResponse.serialize();
        twoStepDatalink.sendMessage(transactionResponseBytes);
    }

    @Override
    public synchronized void close() throws IOException {
        // Only the serial port is closed here; the datalink and its callback are left as they are.
        serialPort.close();
    }

    @Override
    public boolean isInitialized() {
        return false;
    }
}
