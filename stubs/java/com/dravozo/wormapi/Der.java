// Stand-in for the TSE SDK com.dravozo.wormapi (a device SDK, not served): the DER pieces the unit
// writes (log message fields, its self-signed X.509 certificate) and the tar members it exports.
package com.dravozo.wormapi;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

final class Der {
    private static final byte[] ECDSA_WITH_SHA256 = {0x06, 0x08, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x04, 0x03, 0x02};
    private static final byte[] COMMON_NAME = {0x06, 0x03, 0x55, 0x04, 0x03};

    private Der() {
    }

    static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int n = value.length;
        if (n >= 0x10000) {
            out.write(0x83);
            out.write(n >> 16);
            out.write(n >> 8);
        } else if (n >= 0x100) {
            out.write(0x82);
            out.write(n >> 8);
        } else if (n >= 0x80) {
            out.write(0x81);
        }
        out.write(n);
        out.write(value, 0, n);
        return out.toByteArray();
    }

    static byte[] integer(long value) {
        return tlv(0x02, BigInteger.valueOf(value).toByteArray());
    }

    static byte[] octets(byte[] value) {
        return tlv(0x04, value);
    }

    static byte[] utf8(String value) {
        return tlv(0x0C, value.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] seq(byte[]... parts) {
        return tlv(0x30, concat(parts));
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] utcTime(long unixSeconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return tlv(0x17, format.format(new Date(unixSeconds * 1000L)).getBytes(StandardCharsets.US_ASCII));
    }

    static byte[] certificatePem(KeyPair keyPair, byte[] serialNumber, long notBefore, long notAfter) {
        byte[] algorithm = seq(ECDSA_WITH_SHA256);
        StringBuilder hex = new StringBuilder();
        for (byte b : serialNumber) {
            hex.append(String.format("%02X", b));
        }
        byte[] name = seq(tlv(0x31, seq(COMMON_NAME, utf8(hex.toString()))));
        byte[] tbs = seq(tlv(0xA0, integer(2)),
                tlv(0x02, new BigInteger(1, Arrays.copyOf(serialNumber, 8)).toByteArray()),
                algorithm, name, seq(utcTime(notBefore), utcTime(notAfter)), name,
                keyPair.getPublic().getEncoded());
        byte[] der = seq(tbs, algorithm, tlv(0x03, concat(new byte[1], TseUnit.sign(keyPair.getPrivate(), tbs))));
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der)
                + "\n-----END CERTIFICATE-----\n";
        return pem.getBytes(StandardCharsets.US_ASCII);
    }

    /** One ustar member: the 512-byte header, then the data padded to whole blocks. */
    static byte[] tarMember(String name, byte[] data, long mtime) {
        byte[] block = new byte[512 + (data.length + 511) / 512 * 512];
        put(block, 0, name, 100);
        put(block, 100, "0000644", 8);
        put(block, 108, "0000000", 8);
        put(block, 116, "0000000", 8);
        put(block, 124, String.format("%011o", data.length), 12);
        put(block, 136, String.format("%011o", mtime), 12);
        Arrays.fill(block, 148, 156, (byte) ' ');
        block[156] = '0';
        put(block, 257, "ustar", 6);
        put(block, 263, "00", 2);
        int sum = 0;
        for (int i = 0; i < 512; i++) {
            sum += block[i] & 0xFF;
        }
        put(block, 148, String.format("%06o", sum), 7);
        System.arraycopy(data, 0, block, 512, data.length);
        return block;
    }

    private static void put(byte[] block, int offset, String value, int length) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, block, offset, Math.min(bytes.length, length));
        if (bytes.length < length) {
            block[offset + bytes.length] = 0;
        }
    }
}
