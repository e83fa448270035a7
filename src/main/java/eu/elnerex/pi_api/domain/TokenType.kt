/*
 * Lists the kinds of token a TokenRequest can carry in tokenType.
 */
package eu.elnerex.pi_api.domain

enum class TokenType {
    CARD,
    WEB;
}
