/*
 * Wraps a suspendable two-argument function that captures a Container, with its body in the
 * ipp_pttp native library. The native setup array supplies the arity at index 1 and the completion
 * at index 2, and init then passes this object and the array back. The companion loads the
 * library, calls Loader.l and then runs a native class step, in that order.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.adyen.ipp.t2p.mvi.statemachine

import com.adyen.ipp.core.api.di.Container
import ipp_pttp.Loader
import ipp_pttp.Value
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlin.reflect.KProperty

// The superclass arguments come from the native setup call.
class ContainerLambda private constructor(
    @JvmField val container: Container,
    arguments: Array<Any?>,
) : SuspendLambda((arguments[1] as Value).i, arguments[2] as Continuation<Any?>?), Function2<Any?, Any?, Any?> {
    /**
     * These two public slots and the label start as null and 0, and native code holding this
     * object can use them directly.
     */
    @JvmField var spilled0: Any? = null
    @JvmField var spilled1: Any? = null
    @JvmField var label: Int = 0
    @JvmField var argument: Any? = null

    init {
        `$ipp_pttp$E49bc4d13`(this, arguments)
    }

    constructor(
        container: Container,
        completion: Continuation<Any?>?,
    ) : this(container, `$ipp_pttp$B49bc4d13`(container, completion))

    external override fun create(
        result: Any?,
        completion: Continuation<*>,
    ): Continuation<Unit>

    external override fun invoke(
        p1: Any?,
        p2: Any?,
    ): Any?

    public external override fun invokeSuspend(result: Result<Any?>): Any?

    companion object {
        // No Kotlin code in this class assigns it, so it may be null when read.
        @JvmField var delegatedProperties: Array<KProperty<*>>? = null

        init {
            System.loadLibrary("ipp_pttp")
            Loader.l(1941267148)
            // Placed after loading, because an external method cannot run before its library is
            // loaded.
            `$ipp_pttp$COI`()
        }

        @JvmStatic
        private external fun `$ipp_pttp$B49bc4d13`(
            p0: Container,
            p1: Continuation<*>?,
        ): Array<Any?>

        @JvmStatic
        private external fun `$ipp_pttp$COI`()

        @JvmStatic
        private external fun `$ipp_pttp$E49bc4d13`(
            p0: Any?,
            p1: Any?,
        )
    }
}
