/*
 * Robolectric checks on AdyenErrorHistory, which records failed operations and reads them back as
 * a JSON object with an errors array held in the app's SharedPreferences. The list keeps only the
 * five newest entries, newest first, and a new instance on the same Context sees the same list. On
 * load, stored entries that miss required fields are dropped. Card-like numbers, passphrase values
 * and security trailers are scrubbed, and oversized detail is replaced. The errors helper parses
 * read() and returns the array.
 */
package com.alrivik.adyen;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdyenErrorHistoryTest {
    /**
     * Preferences written through this context persist between AdyenErrorHistory instances within
     * a test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keepsTheNewestFiveAcrossARestart() {
        AdyenErrorHistory history = new AdyenErrorHistory(context);
        // Seven records are made, failure 0 to failure 6. With room for five, failure 0 and
        // failure 1 are dropped.
        for (int i = 0; i < 7; i++) history.record("Payment", "failure " + i, null, null, "400");

        // The same checks run on the live instance and on a fresh one, so the trimmed list must
        // also be what was persisted.
        for (AdyenErrorHistory read : new AdyenErrorHistory[] {history, new AdyenErrorHistory(context)}) {
            JsonArray errors = errors(read);
            assertEquals(5, errors.size());
            // Index 0 is the newest (failure 6), and index 4 is failure 2, the oldest kept.
            assertEquals("failure 6", errors.get(0).getAsJsonObject().get("message").getAsString());
            assertEquals("failure 2", errors.get(4).getAsJsonObject().get("message").getAsString());
        }
    }

    @Test
    public void reloadDropsStoredEntriesThatLackTheirFields() {
        // The entries are written straight into the preferences file and key the class reads,
        // bypassing record. commit makes them visible before the constructor loads.
        context.getSharedPreferences("adyen-errors-v1", Context.MODE_PRIVATE).edit().putString("errors",
                "[{\"timestamp\":1,\"id\":\"a\",\"operation\":\"Init\",\"message\":\"kept\"},"
                        + "{\"id\":\"b\",\"operation\":\"Init\",\"message\":\"no timestamp\"},"
                        + "{\"timestamp\":2,\"id\":\"c\",\"message\":\"no operation\"},7]").commit();
        // Only the first entry has timestamp, id, operation and message. The second lacks a
        // timestamp, the third lacks an operation, and 7 is not an object, so one entry survives.
        JsonArray errors = errors(new AdyenErrorHistory(context));
        assertEquals(1, errors.size());
        assertEquals("kept", errors.get(0).getAsJsonObject().get("message").getAsString());
    }

    @Test
    public void recordTrimsPrivateValuesAndOversizedDetail() {
        AdyenErrorHistory history = new AdyenErrorHistory(context);
        // The last detail is 16,001 characters, one over the limit, so the whole stack field is
        // replaced rather than cut.
        history.record("Payment", "declined 4111 1111 1111 1111; passphrase=hunter2",
                "{\"SecurityTrailer\":{\"Hmac\":\"x\"},\"Result\":\"Failure\"}", new String(new char[16_001]).replace('\0', 'x'), "2xx");
        JsonObject error = errors(history).get(0).getAsJsonObject();
        assertEquals("declined [redacted]; passphrase=[redacted]", error.get("message").getAsString());
        // The response is stored as a JSON string. Parsed back, the SecurityTrailer object has
        // become a redacted string while Result is kept.
        JsonObject response = JsonParser.parseString(error.get("response").getAsString()).getAsJsonObject();
        assertEquals("[redacted]", response.get("SecurityTrailer").getAsString());
        assertEquals("Failure", response.get("Result").getAsString());
        assertEquals("[omitted: detail exceeds 16000 characters]", error.get("stack").getAsString());
    }

    private static JsonArray errors(AdyenErrorHistory history) {
        return JsonParser.parseString(history.read()).getAsJsonObject().getAsJsonArray("errors");
    }
}
