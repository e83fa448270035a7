/*
 * Declares a suspending fetch that takes an untyped list and returns an untyped, nullable result.
 */
package com.adyen.ipp.maa

public interface InfoFetcher {
    public suspend fun fetch(items: List<*>): Any?
}
