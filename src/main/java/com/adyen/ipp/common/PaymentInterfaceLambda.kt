/*
 * Suspend lambda bound to a TransactionStartHandler, a transaction id and a PaymentInterface,
 * taking only its continuation as a Function1; its body, create and invoke are external. A native
 * routine packs the constructor arguments into an array; the private constructor hands the arity
 * at index 1 and the completion at index 4 to SuspendLambda, and init passes the array to a second
 * routine that fills the fields.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.adyen.ipp.common

import com.adyen.ipp.api.internal.payment.model.PaymentInterface
import ipp_pc.Loader
import ipp_pc.Value
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

public class PaymentInterfaceLambda private constructor(
    private val service: TransactionStartHandler,
    private val transactionId: String,
    private val paymentInterface: PaymentInterface,
    values: Array<Any?>,
) : SuspendLambda((values[1] as Value).i, values[4] as Continuation<Any?>?), Function1<Any?, Any?> {

    public constructor(
        service: TransactionStartHandler,
        transactionId: String,
        paymentInterface: PaymentInterface,
        completion: Continuation<Any?>?,
    ) : this(
        service,
        transactionId,
        paymentInterface,
        `$ipp_pc$B8d252ceb`(service, transactionId, paymentInterface, completion)
    )

    @JvmField public var `L$0`: Any? = null
    @JvmField public var `L$1`: Any? = null
    @JvmField public var `L$2`: TransactionStartHandler? = null
    @JvmField public var `L$3`: Any? = null
    @JvmField public var `L$4`: TransactionStartState? = null
    @JvmField public var label: Int = 0

    /**
     * Field initializers and init blocks run in declaration order, so the defaults above are set
     * first and the native values overwrite them; moving this block above the fields would reverse
     * that.
     */
    init {
        // The fields are assigned by native code
        `$ipp_pc$E8d252ceb`(this, values)
    }

    public external override fun invokeSuspend(result: Result<Any?>): Any?
    external override fun create(
        completion: Continuation<*>
    ): Continuation<Unit>

    external override fun invoke(completion: Any?): Any?

    private companion object {
        init {
            Loader.l(-701503881)
        }

        @JvmStatic
        private external fun `$ipp_pc$B8d252ceb`(
            p0: TransactionStartHandler,
            p1: String,
            p2: PaymentInterface,
            p3: Continuation<*>?,
        ): Array<Any?>

        @JvmStatic
        private external fun `$ipp_pc$E8d252ceb`(p0: Any?, p1: Any?)
    }
}
