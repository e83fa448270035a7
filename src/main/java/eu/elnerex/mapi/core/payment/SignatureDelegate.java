package eu.elnerex.mapi.core.payment;

/**
 * Signature prompts of a payment flow.
 */
public interface SignatureDelegate {

    /** Tells the flow that the customer was asked to sign. */
    interface SignatureAsked {
        void signatureAsked();
    }
}
