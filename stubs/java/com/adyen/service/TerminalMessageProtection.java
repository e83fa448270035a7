// Stand-in for the Adyen Java API library (not served): protects a nexo message between the
// point of sale and the terminal. Keys: PBKDF2-HMAC-SHA256 over the SecurityKey's passphrase, salted
// with its identifier and version, gives an AES-256 key and an HMAC-SHA256 key. The message is
// encrypted with AES-CBC under a random nonce as IV into NexoBlob; the SecurityTrailer names the key
// and carries the nonce and the HMAC of nonce and blob. The clear MessageHeader stays beside the
// blob and must equal the one inside it.
package com.adyen.service;

import com.adyen.model.terminal.security.SecurityKey;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class TerminalMessageProtection {
    private static final int ITERATIONS = 4096;
    private static final SecureRandom RANDOM = new SecureRandom();

    private TerminalMessageProtection() {}

    /** message: the content of SaleToPOIRequest or SaleToPOIResponse, with its MessageHeader. */
    public static JsonObject protect(JsonObject message, SecurityKey key) throws GeneralSecurityException {
        byte[] keys = derive(key);
        byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys, 0, 32, "AES"), new IvParameterSpec(nonce));
        byte[] blob = cipher.doFinal(message.toString().getBytes(StandardCharsets.UTF_8));

        JsonObject trailer = new JsonObject();
        trailer.addProperty("AdyenCryptoVersion", key.getAdyenCryptoVersion());
        trailer.addProperty("KeyIdentifier", key.getKeyIdentifier());
        trailer.addProperty("KeyVersion", key.getKeyVersion());
        trailer.addProperty("Nonce", Base64.getEncoder().encodeToString(nonce));
        trailer.addProperty("Hmac", Base64.getEncoder().encodeToString(hmac(keys, nonce, blob)));
        JsonObject out = new JsonObject();
        out.add("MessageHeader", message.get("MessageHeader"));
        out.addProperty("NexoBlob", Base64.getEncoder().encodeToString(blob));
        out.add("SecurityTrailer", trailer);
        return out;
    }

    /** Checks and decrypts what protect made with the same key; throws if it can't. */
    public static JsonObject open(JsonObject envelope, SecurityKey key) throws GeneralSecurityException {
        JsonObject trailer = envelope == null ? null : envelope.getAsJsonObject("SecurityTrailer");
        JsonElement blobText = envelope == null ? null : envelope.get("NexoBlob");
        if (trailer == null || blobText == null) throw new GeneralSecurityException("message is not protected");
        if (!key.getKeyIdentifier().equals(text(trailer, "KeyIdentifier"))
                || !String.valueOf(key.getKeyVersion()).equals(text(trailer, "KeyVersion"))) {
            throw new GeneralSecurityException("message is protected with key " + text(trailer, "KeyIdentifier")
                    + " version " + text(trailer, "KeyVersion"));
        }
        byte[] keys = derive(key);
        byte[] nonce = Base64.getDecoder().decode(text(trailer, "Nonce"));
        byte[] blob = Base64.getDecoder().decode(blobText.getAsString());
        if (!MessageDigest.isEqual(hmac(keys, nonce, blob), Base64.getDecoder().decode(text(trailer, "Hmac")))) {
            throw new GeneralSecurityException("HMAC check failed: the message was protected with another passphrase or changed");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys, 0, 32, "AES"), new IvParameterSpec(nonce));
        JsonObject message = JsonParser.parseString(new String(cipher.doFinal(blob), StandardCharsets.UTF_8)).getAsJsonObject();
        if (!message.get("MessageHeader").equals(envelope.get("MessageHeader"))) {
            throw new GeneralSecurityException("clear MessageHeader differs from the protected one");
        }
        return message;
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** 64 bytes: the AES key, then the HMAC key. */
    private static byte[] derive(SecurityKey key) throws GeneralSecurityException {
        byte[] salt = (key.getKeyIdentifier() + ":" + key.getKeyVersion()).getBytes(StandardCharsets.UTF_8);
        PBEKeySpec spec = new PBEKeySpec(key.getPassphrase().toCharArray(), salt, ITERATIONS, 512);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }

    private static byte[] hmac(byte[] keys, byte[] nonce, byte[] blob) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Arrays.copyOfRange(keys, 32, 64), "HmacSHA256"));
        mac.update(nonce);
        return mac.doFinal(blob);
    }
}
