@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.adyen.ipp.common

import com.adyen.ipp.api.internal.payment.ui.PaymentViewModel
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the operation state of the payment with a collector bound to the view model.
 *
 * @param viewModel The view model.
 */
public class PaymentStateCollector(
    private val viewModel: PaymentViewModel,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    @JvmField public var label: Int = 0

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        PaymentStateCollector(viewModel, completion as Continuation<Any?>)

    override fun invoke(value: Any?, completion: Any?): Any? =
        PaymentStateCollector(viewModel, completion as Continuation<Any?>).invokeSuspend(Result.success(Unit))

    /**
     * Label 0 starts collecting. Label 1 is a resume after collect suspended. Any other label
     * means resume was called before invoke.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                // A failure passed in at start is rethrown here, before collecting begins.
                result.getOrThrow()
                val operationState = viewModel.operationManager.operationState
                // Set before calling collect, so a resume after suspension lands in branch 1.
                label = 1
                // The suspending call receives this continuation as its last argument
                val collect = operationState::collect as (FlowCollector<Any?>, Continuation<Any?>) -> Any?
                if (collect(OperationStateCollector(viewModel), this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }
            // Rethrows the exception collect ended with. A normal return falls through to the
            // throw below.
            1 -> result.getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // Collecting a state flow never completes normally
        throw KotlinNothingValueException()
    }
}
