/*
 * Enumerates user actions, with DELIVERYBOX as its only value.
 */
package eu.elnerex.pi_api.domain

enum class UserAction {
    DELIVERYBOX,
}
