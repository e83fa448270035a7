/*
 * Declares an empty public final class with no fields or methods.
 */
package com.alrivik.adyen;

public final class AdyenModule$$ExternalSyntheticBackportWithForwarding0 {
}
