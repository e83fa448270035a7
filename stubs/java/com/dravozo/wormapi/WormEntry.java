// Stand-in for the TSE SDK com.dravozo.wormapi (a device SDK, not served): one signed log message in
// the unit's store.
package com.dravozo.wormapi;

public class WormEntry implements AutoCloseable, java.io.Serializable {
    final String clientId;
    final String operation;
    final long transactionNumber;
    final long signatureCounter;
    final long logTime;
    private final long processDataLength;
    private final byte[] logMessage;

    WormEntry(String clientId, String operation, long transactionNumber, long signatureCounter, long logTime,
              long processDataLength, byte[] logMessage) {
        this.clientId = clientId;
        this.operation = operation;
        this.transactionNumber = transactionNumber;
        this.signatureCounter = signatureCounter;
        this.logTime = logTime;
        this.processDataLength = processDataLength;
        this.logMessage = logMessage;
    }

    public long logMessageLength() {
        return logMessage.length;
    }

    public long processDataLength() {
        return processDataLength;
    }

    public byte[] readLogMessage() {
        return logMessage.clone();
    }

    @Override
    public void close() {
    }
}
