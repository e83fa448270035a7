package eu.elnerex.mapi.core.machine;

/**
 * Answers a terminal input command: with the text entered, or by aborting it.
 */
public interface InputCommandCallback {
    void input(String input);

    void abort();
}
