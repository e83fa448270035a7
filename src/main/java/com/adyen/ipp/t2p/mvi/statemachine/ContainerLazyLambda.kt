/*
 * Wraps a suspendable two-argument function that captures a Container and one Lazy value, with its
 * body in the ipp_pttp native library. The public constructor gets a setup array from native code.
 * The superclass reads the arity from the Value at index 1 and the completion from index 3, and
 * init passes this object and the array back for native setup. After loading the library and
 * calling Loader.l, its companion also runs a native class-level step.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.adyen.ipp.t2p.mvi.statemachine

import com.adyen.ipp.core.api.di.Container
import ipp_pttp.Loader
import ipp_pttp.Value
import kotlin.Lazy
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlin.reflect.KProperty

// The superclass arguments come from the native setup call.
class ContainerLazyLambda private constructor(
    @JvmField val container: Container,
    @JvmField val lazyDependency: Lazy<*>,
    arguments: Array<Any?>,
) : SuspendLambda((arguments[1] as Value).i, arguments[3] as Continuation<Any?>?), Function2<Any?, Any?, Any?> {
    @JvmField var spilled0: Any? = null
    @JvmField var spilled1: Any? = null
    @JvmField var spilled2: Any? = null
    @JvmField var spilled3: Any? = null
    @JvmField var spilled4: Any? = null
    @JvmField var spilled5: Any? = null
    @JvmField var spilled6: Any? = null
    @JvmField var spilled7: Any? = null
    @JvmField var spilled8: Any? = null
    @JvmField var spilled9: Any? = null
    @JvmField var spilled10: Any? = null
    @JvmField var spilled11: Any? = null
    @JvmField var label: Int = 0
    @JvmField var argument: Any? = null

    init {
        `$ipp_pttp$E426a6865`(this, arguments)
    }

    constructor(
        container: Container,
        lazyDependency: Lazy<*>,
        completion: Continuation<Any?>?,
    ) : this(container, lazyDependency, `$ipp_pttp$B426a6865`(container, lazyDependency, completion))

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
        // Starts null, and no Kotlin statement in this class assigns it, so any reader must handle
        // null.
        @JvmField var delegatedProperties: Array<KProperty<*>>? = null

        init {
            System.loadLibrary("ipp_pttp")
            Loader.l(1908831310)
            // Runs last in the static initializer, only after the library is loaded and Loader.l
            // has been called.
            `$ipp_pttp$COI`()
        }

        @JvmStatic
        private external fun `$ipp_pttp$B426a6865`(
            p0: Container,
            p1: Lazy<*>,
            p2: Continuation<*>?,
        ): Array<Any?>

        @JvmStatic
        private external fun `$ipp_pttp$COI`()

        @JvmStatic
        private external fun `$ipp_pttp$E426a6865`(
            p0: Any?,
            p1: Any?,
        )
    }
}
