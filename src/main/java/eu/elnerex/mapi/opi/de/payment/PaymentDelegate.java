package eu.elnerex.mapi.opi.de.payment;

/**
 * The OPI-DE payment service's delegate of a payment.
 */
public interface PaymentDelegate extends eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate {
}
