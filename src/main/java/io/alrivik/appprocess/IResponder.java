package io.alrivik.appprocess;

import com.google.gson.JsonObject;

/**
 * How a child process answers the message it is handling: json sends the reply that the host's
 * callback for that message receives, log sends a line to the host's log listeners.
 */
public interface IResponder {
    void json(JsonObject reply);

    void log(String message);
}
