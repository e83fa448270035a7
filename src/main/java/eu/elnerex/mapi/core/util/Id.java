package eu.elnerex.mapi.core.util;

import java.util.UUID;

/**
 * Request ids: unique per request, so a response can be matched to the request it answers.
 */
public final class Id {
    private Id() {
    }

    public static String generate() {
        return UUID.randomUUID().toString();
    }
}
