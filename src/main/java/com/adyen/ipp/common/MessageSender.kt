/*
 * Sends messages for a TransactionService, with acquire, release and send implemented natively and
 * a Mutex kept in sendMutex. Construction takes two native steps: one builds an array from the
 * constructor arguments, and the other assigns this instance's lateinit fields from that array.
 */
package com.adyen.ipp.common

import com.adyen.ipp.api.internal.payment.model.MessageHeader
import com.adyen.ipp.core.logging.api.Logger
import ipp_pc.Loader
import java.time.Instant
import kotlinx.coroutines.sync.Mutex

public class MessageSender(
    transactionService: TransactionService,
    logger: Logger
) : MessageSenderApi {
    /**
     * Reading any of these before the native step assigns it throws
     * UninitializedPropertyAccessException.
     */
    public lateinit var transactionService: TransactionService
    public lateinit var logger: Logger
    public lateinit var clock: () -> Instant
    public lateinit var sendMutex: Mutex

    init {
        // The fields are assigned by native code
        val values = `$ipp_pc$Ba8792727`(transactionService, logger)
        `$ipp_pc$Ea8792727`(this, values)
    }

    public external suspend fun acquire(): Any?
    public external suspend fun release(): Any?
    public external suspend fun send(messageOut: String, messageHeader: MessageHeader): Any?

    public companion object {
        init {
            Loader.l(-1257870506)
        }

        @JvmStatic
        private external fun `$ipp_pc$Ba8792727`(p0: TransactionService, p1: Logger): Array<Any?>

        // Supplies currentInstant as a function of the type that clock holds.
        @JvmStatic
        private fun `$ipp_pc$C05cb4fd8`(): () -> Instant = ::currentInstant

        @JvmStatic
        private external fun `$ipp_pc$Ea8792727`(p0: Any?, p1: Any?)

        @JvmStatic
        public external fun currentInstant(): Instant
    }
}
