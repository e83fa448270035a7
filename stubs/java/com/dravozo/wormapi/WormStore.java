// Stand-in for the TSE SDK com.dravozo.wormapi (a device SDK, not served): a TSE opened at a card path
// (which must hold TSE_INFO.DAT) or on a USB device. Opening it powers the unit on: it then wants a
// self test, and the admin's login and the time before transactions. tse_setup stores the admin PIN
// (first setup only), registers the client and passes a self test. Every transaction call writes a
// log message signed with the unit's EC P-256 key (SHA256withECDSA): the DER fields
// version, operation, clientId, processData, processType, transactionNumber, serialNumber,
// signatureCounter, logTime, followed by the signature as an OCTET STRING; the signature covers the
// bytes before it.
package com.dravozo.wormapi;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class WormStore implements AutoCloseable {
    private final TseUnit unit;

    public WormStore(String path) {
        this(openCard(path));
    }

    WormStore(TseUnit unit) {
        this.unit = unit;
        synchronized (unit) {
            unit.powerOn();
        }
    }

    private static TseUnit openCard(String path) {
        File info = new File(path, "TSE_INFO.DAT");
        if (!info.isFile()) {
            throw new WormCardNeedsRemountException(path);
        }
        return TseUnit.at(info.getAbsoluteFile().getParent());
    }

    public static String signatureAlgorithm() {
        return TseUnit.SIGNATURE_ALGORITHM;
    }

    public void tse_setup(byte[] credentialSeed, byte[] adminPuk, byte[] adminPin, byte[] timeAdminPin, String clientId) {
        synchronized (unit) {
            if (unit.adminPin == null) {
                unit.adminPin = adminPin.clone();
            }
            unit.clients.add(clientId);
            unit.selfTestDue = TseUnit.now() + TseUnit.SELF_TEST_INTERVAL;
            unit.save();
        }
    }

    public void tse_runSelfTest(String clientId) {
        synchronized (unit) {
            requireClient(clientId);
            unit.selfTestDue = TseUnit.now() + TseUnit.SELF_TEST_INTERVAL;
        }
    }

    public void user_login(WormUserId userId, byte[] pin) {
        synchronized (unit) {
            if (unit.adminPin == null || !MessageDigest.isEqual(unit.adminPin, pin)) {
                throw new WormException(WormError.WORM_ERROR_AUTHENTICATION_FAILED);
            }
            unit.adminLoggedIn = true;
        }
    }

    public void tse_updateTime(long unixTime) {
        synchronized (unit) {
            requireSelfTest();
            if (!unit.adminLoggedIn) {
                throw new WormException(WormError.WORM_ERROR_NOT_AUTHORIZED);
            }
            unit.timeOffset = unixTime - TseUnit.now();
        }
    }

    public void tse_factoryReset() {
        synchronized (unit) {
            unit.factoryReset();
            unit.save();
        }
    }

    public WormTransactionResponse transaction_start(String clientId, byte[] processData, String processType) {
        synchronized (unit) {
            requireReady(clientId);
            long number = ++unit.transactionNumber;
            unit.openTransactions.put(number, clientId);
            return log("StartTransaction", clientId, number, processData, processType);
        }
    }

    public WormTransactionResponse transaction_update(String clientId, long transactionNumber, byte[] processData, String processType) {
        synchronized (unit) {
            requireReady(clientId);
            requireOpen(clientId, transactionNumber);
            return log("UpdateTransaction", clientId, transactionNumber, processData, processType);
        }
    }

    public WormTransactionResponse transaction_finish(String clientId, long transactionNumber, byte[] processData, String processType) {
        synchronized (unit) {
            requireReady(clientId);
            requireOpen(clientId, transactionNumber);
            unit.openTransactions.remove(transactionNumber);
            return log("FinishTransaction", clientId, transactionNumber, processData, processType);
        }
    }

    /** Streams a tar of the certificate and the log messages with start <= logTime <= end (of clientId, when given). */
    public void export_tar_filtered_time(long start, long end, String clientId, WormExportTarCallback callback) {
        List<WormEntry> entries;
        synchronized (unit) {
            entries = new ArrayList<>(unit.log);
        }
        if (callback.onNewData(Der.tarMember("certificate.pem", unit.certificate, TseUnit.now())) != 0) {
            return;
        }
        for (WormEntry entry : entries) {
            if (entry.logTime < start || entry.logTime > end
                    || (clientId != null && !clientId.isEmpty() && !clientId.equals(entry.clientId))) {
                continue;
            }
            String name = entry.signatureCounter + "_" + entry.logTime + "_" + entry.operation + "_"
                    + entry.transactionNumber + "_" + entry.clientId + ".log";
            if (callback.onNewData(Der.tarMember(name, entry.readLogMessage(), entry.logTime)) != 0) {
                return;
            }
        }
        callback.onNewData(new byte[1024]);
    }

    public WormInformation info() {
        return new WormInformation(unit);
    }

    public WormEntry lastEntry() {
        synchronized (unit) {
            if (unit.log.isEmpty()) {
                throw new WormException("The store holds no log message");
            }
            return unit.log.get(unit.log.size() - 1);
        }
    }

    public byte[] getLogMessageCertificate() {
        return unit.certificate.clone();
    }

    @Override
    public void close() {
        // The stand-in holds no device handle.
    }

    private WormTransactionResponse log(String operation, String clientId, long transactionNumber, byte[] processData, String processType) {
        long signatureCounter = ++unit.signatureCounter;
        long logTime = unit.time();
        byte[] signed = Der.concat(Der.integer(1), Der.utf8(operation), Der.utf8(clientId), Der.octets(processData),
                Der.utf8(processType), Der.integer(transactionNumber), Der.octets(unit.serialNumber),
                Der.integer(signatureCounter), Der.integer(logTime));
        byte[] signature = unit.sign(signed);
        unit.log.add(new WormEntry(clientId, operation, transactionNumber, signatureCounter, logTime, processData.length,
                Der.concat(signed, Der.octets(signature))));
        unit.save();
        return new WormTransactionResponse(transactionNumber, signatureCounter, logTime, unit.serialNumber.clone(), signature);
    }

    private void requireClient(String clientId) {
        if (!unit.clients.contains(clientId)) {
            throw new WormException(WormError.WORM_ERROR_CLIENT_NOT_REGISTERED);
        }
    }

    private void requireSelfTest() {
        if (unit.timeUntilNextSelfTest() == 0) {
            throw new WormException(WormError.WORM_ERROR_WRONG_STATE_NEEDS_SELF_TEST);
        }
    }

    private void requireReady(String clientId) {
        requireClient(clientId);
        requireSelfTest();
        if (unit.timeOffset == null) {
            throw new WormException(WormError.WORM_ERROR_NO_TIME_SET);
        }
    }

    private void requireOpen(String clientId, long transactionNumber) {
        if (!clientId.equals(unit.openTransactions.get(transactionNumber))) {
            throw new WormException(WormError.WORM_ERROR_TRANSACTION_NOT_STARTED);
        }
    }
}
