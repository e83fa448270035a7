// Stand-in for the TSE SDK com.dravozo.wormapi (a device SDK, not served): what the unit answers to a
// transaction call.
package com.dravozo.wormapi;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@AllArgsConstructor
public class WormTransactionResponse implements AutoCloseable {
    private final long transactionNumber;
    private final long signatureCounter;
    private final long logTime;
    private final byte[] serialNumber;
    private final byte[] signature;

    @Override
    public void close() {
    }
}
