// Stand-in for the TSE SDK com.dravozo.wormapi (a device SDK, not served): the state one TSE keeps,
// under the place it was found (card path or USB device); a card's unit keeps its state on the card
// (TSE_STATE.ser), so that it outlives the app's process, as a real TSE does.
// Its EC P-256 key pair is made when the unit is first opened; its certificate is self-signed.
package com.dravozo.wormapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class TseUnit implements Serializable {
    static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";
    /** Seconds a passed self test lasts. */
    static final long SELF_TEST_INTERVAL = 24 * 60 * 60;
    static final long CERTIFICATE_VALIDITY = 5L * 365 * 24 * 60 * 60;

    private static final Map<String, TseUnit> UNITS = new HashMap<>();

    final KeyPair keyPair;
    final byte[] serialNumber;
    final long certificateExpiration;
    final byte[] certificate;

    /** Where a card's unit keeps its state; null for a USB unit. */
    private transient File store;
    byte[] adminPin;
    final Set<String> clients = new HashSet<>();
    boolean adminLoggedIn;
    /** Unit time less system time, in seconds; null while no time is set. */
    Long timeOffset;
    /** System time (seconds) at which the last self test runs out; 0 when none has passed. */
    long selfTestDue;
    long transactionNumber;
    long signatureCounter;
    final Map<Long, String> openTransactions = new HashMap<>();
    final List<WormEntry> log = new ArrayList<>();

    static synchronized TseUnit at(String key) {
        return UNITS.computeIfAbsent(key, k -> {
            File store = k.startsWith("usb:") ? null : new File(k, "TSE_STATE.ser");
            TseUnit unit = new TseUnit();
            if (store != null && store.isFile()) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(store))) {
                    unit = (TseUnit) in.readObject();
                } catch (IOException | ClassNotFoundException e) {
                    throw new IllegalStateException("unreadable TSE state " + store, e);
                }
            }
            unit.store = store;
            return unit;
        });
    }

    /** Writes a card's state to the card (called with the unit's lock held). */
    void save() {
        if (store == null) return;
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(store))) {
            out.writeObject(this);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private TseUnit() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            keyPair = generator.generateKeyPair();
            serialNumber = MessageDigest.getInstance("SHA-256").digest(keyPair.getPublic().getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        long now = now();
        certificateExpiration = now + CERTIFICATE_VALIDITY;
        certificate = Der.certificatePem(keyPair, serialNumber, now, certificateExpiration);
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /** A unit that is (re)opened wants a self test and the time, and nobody is logged in. */
    void powerOn() {
        selfTestDue = 0;
        timeOffset = null;
        adminLoggedIn = false;
    }

    void factoryReset() {
        powerOn();
        adminPin = null;
        clients.clear();
        transactionNumber = 0;
        signatureCounter = 0;
        openTransactions.clear();
        log.clear();
    }

    long time() {
        return now() + timeOffset;
    }

    long timeUntilNextSelfTest() {
        return Math.max(0, selfTestDue - now());
    }

    byte[] sign(byte[] data) {
        return sign(keyPair.getPrivate(), data);
    }

    static byte[] sign(PrivateKey key, byte[] data) {
        try {
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initSign(key);
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
