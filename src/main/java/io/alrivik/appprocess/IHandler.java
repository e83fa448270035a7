package io.alrivik.appprocess;

import com.google.gson.JsonObject;

/**
 * What a child process does with each message its host sends.
 */
public interface IHandler {
    void handle(JsonObject data, IResponder responder);
}
