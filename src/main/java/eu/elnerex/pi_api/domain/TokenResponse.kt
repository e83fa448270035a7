/*
 * Holds the reply to TokenRestService's token call. Its private nullable fields start as null and
 * have no accessors, so only reflective deserialization fills them. toString lists all eight
 * fields.
 */
package eu.elnerex.pi_api.domain

import java.math.BigDecimal

class TokenResponse {
    private var token: String? = null
    private var cardUID: String? = null
    private var authReference: String? = null
    private var authReferenceVersion: String? = null
    private var eJournal: String? = null
    private var currency: String? = null
    private var amount: BigDecimal? = null
    private var eReceiptUrl: String? = null

    override fun toString(): String {
        return "TokenResponse(token=$token, cardUID=$cardUID, authReference=$authReference, authReferenceVersion=$authReferenceVersion, eJournal=$eJournal, currency=$currency, amount=$amount, eReceiptUrl=$eReceiptUrl)"
    }
}
