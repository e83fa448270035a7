/*
 * Opens a two-step link on one port of a serial-port module. Each incoming transaction request,
 * and each response delivery result, is reported to the listener. The answer goes back through
 * sendResponse, and close ends the link.
 */
package eu.elnerex.mapi.hardware.interfaces.twostep;

import java.io.IOException;
import java.util.Currency;
import eu.elnerex.mapi.hardware.implementations.issuer.EIssuerInfo;
import eu.elnerex.mapi.hardware.implementations.twostep.ETransactionResult;
import eu.elnerex.mapi.hardware.implementations.twostep.ETransactionType;
import eu.elnerex.mapi.hardware.interfaces.serial.ESerialPort;
import eu.elnerex.mapi.hardware.interfaces.serial.ISerialPortModule;

/**
 * A two-step (ECR to terminal) link over a serial port.
 */
public interface ITwoStep {
    /**
     * Returns the ITwoStep itself, so the listener can be chained before open.
     */
    ITwoStep listener(ITwoStepListener listener);

    void open(ISerialPortModule portModule, ESerialPort port) throws IOException;

    /**
     * The outcome is only a boolean here, not an ETransactionResult.
     */
    void sendResponse(long terminalNumber, long amountInCents, EIssuerInfo issuerInfo, boolean successful);

    void close() throws IOException;

    interface ITwoStepListener {
        void onTransactionRequestReceived(long terminalNumber, Currency currency, long amountInCents, ETransactionType transactionType);

        /**
         * Reports the ETransactionResult carried in an error response that went out in place of a
         * normal answer.
         */
        void onTransactionRequestErrorResponseSent(ETransactionResult transactionResult);

        void onTransactionResponseDeliveryError();

        void onTransactionResponseDelivered();
    }
}
