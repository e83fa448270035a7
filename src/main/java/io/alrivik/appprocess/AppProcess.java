package io.alrivik.appprocess;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * The child side of AppProcessHost. A child's main calls start, which reads the host's messages
 * from standard input, one JSON line each ({"id":n,"data":{…}}), and hands each to the handler in
 * turn. Replies go out on standard output as {"id":n,"json":{…}}, log lines as {"log":"…"}. When
 * the host closes the stream the process ends. The first line, {"ready":true}, tells the host that
 * the child reads its messages.
 */
public class AppProcess {

    public static void start(IHandler handler) {
        PrintStream out = System.out;
        // Anything else the child prints goes to standard error, apart from the messages.
        System.setOut(System.err);
        out.println("{\"ready\":true}");
        out.flush();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                try {
                    JsonObject message = JsonParser.parseString(line).getAsJsonObject();
                    handler.handle(message.getAsJsonObject("data"), new Responder(out, message.get("id").getAsLong()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.exit(0);
    }

    private static class Responder implements IResponder {
        private final PrintStream out;
        private final long id;

        Responder(PrintStream out, long id) {
            this.out = out;
            this.id = id;
        }

        @Override
        public void json(JsonObject reply) {
            JsonObject line = new JsonObject();
            line.addProperty("id", id);
            line.add("json", reply);
            write(line);
        }

        @Override
        public void log(String message) {
            JsonObject line = new JsonObject();
            line.addProperty("log", message);
            write(line);
        }

        private void write(JsonObject line) {
            synchronized (out) {
                out.println(line);
                out.flush();
            }
        }
    }
}
