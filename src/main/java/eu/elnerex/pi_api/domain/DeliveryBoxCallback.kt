package eu.elnerex.pi_api.domain

/**
 * The answer to a delivery box: whether the goods or services were delivered.
 */
class DeliveryBoxCallback(val goodsDelivered: Boolean)
