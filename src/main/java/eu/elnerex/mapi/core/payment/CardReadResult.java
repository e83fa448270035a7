/*
 * Extends Result with the card UID and the PaymentCard that was read, built with Lombok's
 * SuperBuilder and read through fluent getters.
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.Result;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

/**
 * The result of a card read.
 */
@Getter
@Accessors(fluent = true)
@SuperBuilder
@ToString(callSuper = true)
public class CardReadResult extends Result {

    private String cardUID;
    private PaymentCard card;
}
