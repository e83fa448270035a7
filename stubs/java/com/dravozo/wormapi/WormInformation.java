// Stand-in for the TSE SDK com.dravozo.wormapi (a device SDK, not served): the unit's information,
// as of the last read().
package com.dravozo.wormapi;

public class WormInformation implements AutoCloseable {
    private final TseUnit unit;
    private byte[] tsePublicKey;
    private byte[] tseSerialNumber;
    private long certificateExpirationDate;
    private boolean hasPassedSelfTest;
    private boolean hasValidTime;
    private long timeUntilNextSelfTest;

    WormInformation(TseUnit unit) {
        this.unit = unit;
        read();
    }

    public void read() {
        synchronized (unit) {
            tsePublicKey = unit.keyPair.getPublic().getEncoded();
            tseSerialNumber = unit.serialNumber.clone();
            certificateExpirationDate = unit.certificateExpiration;
            timeUntilNextSelfTest = unit.timeUntilNextSelfTest();
            hasPassedSelfTest = timeUntilNextSelfTest > 0;
            hasValidTime = unit.timeOffset != null;
        }
    }

    /** X.509 SubjectPublicKeyInfo of the signing key. */
    public byte[] tsePublicKey() {
        return tsePublicKey;
    }

    /** SHA-256 of the public key. */
    public byte[] tseSerialNumber() {
        return tseSerialNumber;
    }

    /** Unix seconds. */
    public long certificateExpirationDate() {
        return certificateExpirationDate;
    }

    public boolean hasPassedSelfTest() {
        return hasPassedSelfTest;
    }

    public boolean hasValidTime() {
        return hasValidTime;
    }

    /** Seconds. */
    public long timeUntilNextSelfTest() {
        return timeUntilNextSelfTest;
    }

    /** The stand-in is no certified release unit. */
    public boolean isDevelopmentFirmware() {
        return true;
    }

    @Override
    public void close() {
    }
}
