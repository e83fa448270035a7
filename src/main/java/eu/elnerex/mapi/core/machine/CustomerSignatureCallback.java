package eu.elnerex.mapi.core.machine;

/**
 * Hands the drawn customer signature back to the running flow.
 */
public interface CustomerSignatureCallback {
    void signature(byte[] signature);
}
