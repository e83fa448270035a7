/*
 * Checks that a host process still gets JSON answers from a child that writes a large burst to
 * standard error before each reply, for two requests in a row.
 */
package io.alrivik.appprocess;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppProcessHostTest {
    /** A child that prints a stack trace's worth of lines to standard error before it answers. */
    public static class NoisyChild {
        public static void main(String[] args) {
            AppProcess.start((data, responder) -> {
                // About 46 bytes a line, so roughly 180 KB per request, more than a common pipe
                // buffer holds.
                for (int i = 0; i < 4000; i++) System.err.println("failed upload, line " + i + " of a long stack trace");
                JsonObject reply = new JsonObject();
                reply.addProperty("echo", data.get("n").getAsInt());
                responder.json(reply);
            });
        }
    }

    @Test
    public void childThatFillsItsStderrPipeStillAnswers() throws Exception {
        AppProcessHost host = AppProcessHost.create(NoisyChild.class, "", 120000);
        try {
            for (int n = 1; n <= 2; n++) {
                JsonObject request = new JsonObject();
                request.addProperty("n", n);
                CompletableFuture<JsonObject> reply = new CompletableFuture<>();
                host.send(request, reply::complete);
                // A stuck child fails here after 90 seconds instead of hanging the run.
                assertEquals(n, reply.get(90, TimeUnit.SECONDS).get("echo").getAsInt());
            }
        } finally {
            // In finally, so the child is stopped even when an answer is wrong or late.
            host.terminate();
        }
    }
}
