package eu.elnerex.mapi.core;

/**
 * Lets a delegate tell the running flow to go on after a check (identification, signature).
 */
public interface Callback {
    void proceed();
}
