package eu.elnerex.mapi.core;

/**
 * Answer to a delivery box: whether the goods or services were delivered.
 */
public interface DeliveryBoxCallback {
    void proceed(boolean goodsDelivered);
}
