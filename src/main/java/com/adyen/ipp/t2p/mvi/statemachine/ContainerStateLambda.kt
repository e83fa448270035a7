/*
 * Wraps a suspendable two-argument function that captures a Container, with create, invoke and
 * invokeSuspend in the ipp_pttp native library. Native code turns the Container and completion
 * into a setup array. The superclass takes the arity from the Value at index 1 and the completion
 * from index 2, and init passes this object and the array back to native code.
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
class ContainerStateLambda private constructor(
    @JvmField val container: Container,
    arguments: Array<Any?>,
) : SuspendLambda((arguments[1] as Value).i, arguments[2] as Continuation<Any?>?), Function2<Any?, Any?, Any?> {
    /**
     * These six public slots and the label start as null and 0, and native code that has this
     * object can read and write them directly.
     */
    @JvmField var spilled0: Any? = null
    @JvmField var spilled1: Any? = null
    @JvmField var spilled2: Any? = null
    @JvmField var spilled3: Any? = null
    @JvmField var spilled4: Any? = null
    @JvmField var spilled5: Any? = null
    @JvmField var label: Int = 0
    @JvmField var argument: Any? = null

    init {
        `$ipp_pttp$E49ca6494`(this, arguments)
    }

    constructor(
        container: Container,
        completion: Continuation<Any?>?,
    ) : this(container, `$ipp_pttp$B49ca6494`(container, completion))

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
            Loader.l(-924196945)
            // Called last, so it runs only once the library is loaded and Loader.l has been
            // called.
            `$ipp_pttp$COI`()
        }

        @JvmStatic
        private external fun `$ipp_pttp$B49ca6494`(
            p0: Container,
            p1: Continuation<*>?,
        ): Array<Any?>

        @JvmStatic
        private external fun `$ipp_pttp$COI`()

        @JvmStatic
        private external fun `$ipp_pttp$E49ca6494`(
            p0: Any?,
            p1: Any?,
        )
    }
}
