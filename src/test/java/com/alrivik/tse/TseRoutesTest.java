/*
 * Exercises the TSE HTTP routes against the TseManager that serves them, taken out of the
 * registered /tse-init callback by reflection and pointed at this test's files dir. Each call is
 * reduced to a "code body" string, so status and text are compared at once, and body() and json()
 * demand a 200 first. ready() brings the unit to where transactions can be signed: init, setup,
 * admin login, then time update. Signatures are verified with the public key and algorithm the
 * routes serve, and the tar export is unpacked with a small header reader.
 */
package com.alrivik.tse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.alrivik.posRn.Http;
import com.alrivik.posRn.JsHarness;
import com.alrivik.utils.ServerManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimerTask;

/** The TSE routes on 127.0.0.1:5005 as the start registers them (TseProcess.initTseServer). */
@RunWith(RobolectricTestRunner.class)
public class TseRoutesTest {
    /**
     * Carries every property setup needs: the same route answers 204 for this body and 400 Missing
     * property for clientId alone.
     */
    private static final String SETUP = "{\"credentialSeed\":\"seed\",\"adminPuk\":\"123456\",\"adminPin\":\"12345\",\"timeAdminPin\":\"54321\",\"clientId\":\"c1\"}";

    /**
     * Taken from the route rather than created, so its state is the one the routes see.
     */
    private TseManager tse;

    /** Boots the app; tse is the manager whose routes serve on 5005 (the first start's). */
    @Before
    public void boot() throws Exception {
        new JsHarness();
        // Reads the callback's first declared field and casts it to TseManager; the cast throws
        // ClassCastException if that field holds something else.
        Object route = ServerManager.server.route("POST", "/tse-init").callback;
        Field self = route.getClass().getDeclaredFields()[0];
        self.setAccessible(true);
        tse = (TseManager) self.get(route);
        // A device's starts share one files dir; Robolectric gives each test its own, so the serving
        // manager takes this test's, and its unit is not yet opened, as after a fresh start.
        Field context = TseManager.class.getDeclaredField("applicationContext");
        context.setAccessible(true);
        context.set(tse, RuntimeEnvironment.getApplication());
        // With wormStore cleared, setup answers 500 until /tse-init opens the unit again.
        tse.wormStore = null;
    }

    @Test
    public void setUpRoutes() throws Exception {
        assertEquals("200 ok", call("GET", "/hello", null));
        assertEquals("500 Worm store is not initialized or the initialization process is not completed",
                call("POST", "/tse-setup", SETUP));
        // An empty body still gets the space from call(), hence "204 ".
        assertEquals("204 ", call("POST", "/tse-init", null));
        assertEquals("200 {\"setupRequired\":true}", call("POST", "/tse-self-test", "{\"clientId\":\"c1\"}"));
        assertEquals("400 Missing property in request", call("POST", "/tse-setup", "{\"clientId\":\"c1\"}"));
        assertEquals("204 ", call("POST", "/tse-setup", SETUP));
        assertEquals("200 {\"setupRequired\":false}", call("POST", "/tse-self-test", "{\"clientId\":\"c1\"}"));
        // Setting the time needs an admin login first, and a wrong PIN fails authentication.
        assertEquals("500 WORM_ERROR_NOT_AUTHORIZED", call("POST", "/tse-update-time", null));
        assertEquals("500 WORM_ERROR_AUTHENTICATION_FAILED", call("POST", "/tse-admin-user-login", "{\"adminPin\":\"1\"}"));
        assertEquals("204 ", call("POST", "/tse-admin-user-login", "{\"adminPin\":\"12345\"}"));
        assertEquals("204 ", call("POST", "/tse-update-time", null));
        assertTrue(tse.wormStore.info().hasValidTime());
    }

    @Test
    public void transactionRoutesSignWithTheUnitKey() throws Exception {
        ready();
        // transactionData "cart" is 4 bytes, matched by processDataLength 4 below.
        JSONObject start = json(call("POST", "/start-tse-transaction", "{\"clientId\":\"c1\",\"transactionData\":\"cart\",\"processType\":\"Kassenbeleg\"}"));
        long number = start.getLong("transactionNumber");
        String numbered = "{\"clientId\":\"c1\",\"transactionNumber\":" + number + ",\"transactionData\":\"paid\"}";
        JSONObject update = json(call("POST", "/update-tse-transaction", numbered));
        JSONObject finish = json(call("POST", "/finish-tse-transaction", numbered));
        // A second finish with the same number fails, because that transaction is already
        // finished.
        assertEquals("500 WORM_ERROR_TRANSACTION_NOT_STARTED", call("POST", "/finish-tse-transaction", numbered));
        assertEquals("400 Missing property in request", call("POST", "/update-tse-transaction", "{\"clientId\":\"c1\"}"));
        JSONObject both = json(call("POST", "/start-and-finish-tse-transaction", "{\"clientId\":\"c1\",\"transactionData\":\"x\"}"));

        assertEquals(number, finish.getLong("transactionNumber"));
        // Start-and-finish gets the next number after the first transaction.
        assertEquals(number + 1, both.getJSONObject("transactionFinishInfo").getLong("transactionNumber"));
        assertEquals(start.getLong("signatureCounter") + 1, update.getLong("signatureCounter"));
        // Start, update and finish take counters s, s+1 and s+2; start-and-finish then takes s+3
        // and s+4, so its finish is start + 4.
        assertEquals(start.getLong("signatureCounter") + 4, both.getJSONObject("transactionFinishInfo").getLong("signatureCounter"));
        assertEquals(4, start.getLong("processDataLength"));
        assertEquals(body(call("GET", "/tse-serial-number", null)), start.getString("serialNumber"));

        byte[] key = Base64.decode(body(call("GET", "/tse-public-key", null)), Base64.DEFAULT);
        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(key));
        Signature verifier = Signature.getInstance(body(call("GET", "/tse-signature-algorithm", null)));
        // The signed part is the log message without its last 2 + signature.length bytes: a
        // 64-byte signature in a 200-byte message leaves 134 bytes to verify.
        for (JSONObject answer : new JSONObject[]{start, update, finish, both.getJSONObject("transactionStartInfo")}) {
            byte[] message = hex(answer.getString("logMessage"));
            byte[] signature = hex(answer.getString("signature"));
            assertEquals(message.length, answer.getLong("logMessageLength"));
            verifier.initVerify(publicKey);
            verifier.update(message, 0, message.length - 2 - signature.length);
            assertTrue(verifier.verify(signature));
        }

        // Parses the PEM text the route returns. verify() checks that the unit key signed it, and
        // its encoded key must equal the served key byte for byte.
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(body(call("GET", "/tse-log-message-certificate", null)).getBytes(StandardCharsets.UTF_8)));
        certificate.verify(publicKey);
        assertArrayEquals(key, certificate.getPublicKey().getEncoded());
        // The expiry route answers in seconds, so notAfter milliseconds are divided by 1000,
        // truncating.
        assertEquals(certificate.getNotAfter().getTime() / 1000, Long.parseLong(body(call("GET", "/tse-certificate-exp-date", null))));
    }

    @Test
    public void exportTarHoldsTheLoggedMessages() throws Exception {
        ready();
        JSONObject both = json(call("POST", "/start-and-finish-tse-transaction", "{\"clientId\":\"c1\"}"));
        long logTime = both.getJSONObject("transactionFinishInfo").getLong("logTime");

        // The range 0 to the finish's logTime takes in both messages, and the export lands as
        // tse.tar in the files dir set in boot.
        String path = body(call("POST", "/tse-export-tar", "{\"start\":0,\"end\":" + logTime + ",\"clientId\":\"c1\"}"));
        assertEquals(RuntimeEnvironment.getApplication().getFilesDir() + "/tse.tar", path);
        Map<String, byte[]> members = untar(Files.readAllBytes(new File(path).toPath()));
        // Three members are expected: certificate.pem plus the start and finish log messages,
        // checked below.
        assertEquals(3, members.size());
        assertTrue(members.containsKey("certificate.pem"));
        assertTrue(members.values().stream().anyMatch(m -> Arrays.equals(m, hexOf(both, "transactionStartInfo"))));
        assertTrue(members.values().stream().anyMatch(m -> Arrays.equals(m, hexOf(both, "transactionFinishInfo"))));

        // A range of logTime+1 to logTime+9 lies after the last message, so the rewritten tar at
        // the same path holds a single member.
        call("POST", "/tse-export-tar", "{\"start\":" + (logTime + 1) + ",\"end\":" + (logTime + 9) + ",\"clientId\":\"c1\"}");
        assertEquals(1, untar(Files.readAllBytes(new File(path).toPath())).size());
    }

    @Test
    public void transactionCallsRecoverSelfTestAndTimeThenGiveUpOnARepeatedError() throws Exception {
        call("POST", "/tse-init", null);
        call("POST", "/tse-setup", SETUP);
        // No time set yet: the call logs the admin in and sets the time, then succeeds.
        assertEquals(1, json(call("POST", "/start-tse-transaction", "{\"clientId\":\"c1\"}")).getLong("signatureCounter"));

        // Opened again, the unit wants its self test: the call runs it, logs in, sets the time.
        call("POST", "/tse-init", null);
        // Running init again on a unit already set up leaves the self test not passed.
        assertTrue(!tse.wormStore.info().hasPassedSelfTest());
        JSONObject finish = json(call("POST", "/finish-tse-transaction", "{\"clientId\":\"c1\",\"transactionNumber\":1}"));
        assertEquals(2, finish.getLong("signatureCounter"));
        assertTrue(tse.wormStore.info().hasPassedSelfTest());

        // An unknown client is answered with a 500 and its error name rather than recovered.
        assertEquals("500 WORM_ERROR_CLIENT_NOT_REGISTERED", call("POST", "/start-tse-transaction", "{\"clientId\":\"c2\"}"));
    }

    @Test
    public void selfTestRunsTenMinutesBeforeTheUnitNeedsIt() throws Exception {
        call("POST", "/tse-init", null);
        call("POST", "/tse-setup", SETUP);
        TimerTask task = nextSelfTestTask();
        long until = tse.wormStore.info().timeUntilNextSelfTest();
        // The task is due 600 s before the next self test, within 2 s: until = 3600 puts it at now
        // + 3000 s.
        assertEquals(System.currentTimeMillis() + (until - 600) * 1000, task.scheduledExecutionTime(), 2000);

        // Waiting over a second lets timeUntilNextSelfTest drop, so a rise after run() shows that
        // a self test ran.
        Thread.sleep(1100);
        long before = tse.wormStore.info().timeUntilNextSelfTest();
        task.run();
        assertTrue(tse.wormStore.info().timeUntilNextSelfTest() > before);
        // After run(), the field holds a different task than the one that ran.
        assertNotSame(task, nextSelfTestTask());
    }

    private void ready() throws Exception {
        call("POST", "/tse-init", null);
        call("POST", "/tse-setup", SETUP);
        call("POST", "/tse-admin-user-login", "{\"adminPin\":\"12345\"}");
        call("POST", "/tse-update-time", null);
    }

    private TimerTask nextSelfTestTask() throws Exception {
        Field field = TseManager.class.getDeclaredField("nextSelfTestTask");
        field.setAccessible(true);
        return (TimerTask) field.get(tse);
    }

    private String call(String method, String path, String body) throws Exception {
        // Any method other than GET is sent as POST.
        Http answer = "GET".equals(method) ? Http.get(path) : Http.post(path, body);
        return answer.code + " " + answer.body;
    }

    private static String body(String answer) {
        assertTrue(answer, answer.startsWith("200 "));
        // Strips the four characters of "200 ".
        return answer.substring(4);
    }

    private static JSONObject json(String answer) throws Exception {
        return new JSONObject(body(answer));
    }

    private static byte[] hexOf(JSONObject both, String part) {
        try {
            return hex(both.getJSONObject(part).getString("logMessage"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Two hex digits per byte, and an odd trailing digit is dropped: "0aff" gives the signed bytes
     * {10, -1}.
     */
    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static Map<String, byte[]> untar(byte[] tar) {
        Map<String, byte[]> members = new LinkedHashMap<>();
        // Stops at the end of the data or at a header whose first byte is 0, as in the zero blocks
        // that close a tar.
        for (int at = 0; at + 512 <= tar.length && tar[at] != 0; ) {
            // The 100-byte name field is NUL-padded, and everything from the first NUL is cut.
            String name = new String(tar, at, 100, StandardCharsets.US_ASCII).replaceAll("\0.*", "");
            // The size is octal ASCII at offset 124; 11 digits are read, leaving out the
            // terminator, so "00000000144" gives 100.
            int size = Integer.parseInt(new String(tar, at + 124, 11, StandardCharsets.US_ASCII), 8);
            members.put(name, Arrays.copyOfRange(tar, at + 512, at + 512 + size));
            // Skips the 512-byte header and the data rounded up to whole blocks: size 100 moves on
            // by 512 + 512, size 0 by 512 only.
            at += 512 + (size + 511) / 512 * 512;
        }
        return members;
    }
}
