package eu.elnerex.pi_api.domain

/**
 * Where an electronic receipt of a payment goes.
 */
class EReceipt(val emailAddress: String?)
