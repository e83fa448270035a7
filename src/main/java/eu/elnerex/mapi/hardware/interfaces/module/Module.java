package eu.elnerex.mapi.hardware.interfaces.module;

/**
 * A hardware module: usable once initialize has succeeded.
 */
public interface Module {
    String name();

    void initialize();

    boolean isInitialized();
}
