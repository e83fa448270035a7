/*
 * Wraps a suspendable two-argument function that captures a Container, another two-argument
 * function and two Lazy values, with its body in the ipp_pttp native library. Four captured values
 * push the completion to index 5 of the native setup array; the arity Value stays at index 1. Init
 * then gives this object and the array back to native code. The companion runs a further native
 * class step once the library is loaded.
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
class ContainerFunctionLazyLambda private constructor(
    @JvmField val container: Container,
    @JvmField val function: Function2<*, *, *>,
    @JvmField val firstLazy: Lazy<*>,
    @JvmField val secondLazy: Lazy<*>,
    arguments: Array<Any?>,
) : SuspendLambda((arguments[1] as Value).i, arguments[5] as Continuation<Any?>?), Function2<Any?, Any?, Any?> {
    /**
     * These five public slots and the label start as null and 0, and native code that receives
     * this object can read and write them directly.
     */
    @JvmField var spilled0: Any? = null
    @JvmField var spilled1: Any? = null
    @JvmField var spilled2: Any? = null
    @JvmField var spilled3: Any? = null
    @JvmField var spilled4: Any? = null
    @JvmField var label: Int = 0
    @JvmField var argument: Any? = null

    init {
        // Runs after every field initializer above it, so native setup sees the captured values
        // already stored and its writes are not reset.
        `$ipp_pttp$Efd682807`(this, arguments)
    }

    constructor(
        container: Container,
        function: Function2<*, *, *>,
        firstLazy: Lazy<*>,
        secondLazy: Lazy<*>,
        completion: Continuation<Any?>?,
    ) : this(
        container,
        function,
        firstLazy,
        secondLazy,
        `$ipp_pttp$Bfd682807`(container, function, firstLazy, secondLazy, completion),
    )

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
        // Null until assigned; no Kotlin code in this class assigns it.
        @JvmField var delegatedProperties: Array<KProperty<*>>? = null

        init {
            System.loadLibrary("ipp_pttp")
            Loader.l(1975101601)
            // Called only after the library is loaded and Loader.l has run.
            `$ipp_pttp$COI`()
        }

        @JvmStatic
        private external fun `$ipp_pttp$Bfd682807`(
            p0: Container,
            p1: Function2<*, *, *>,
            p2: Lazy<*>,
            p3: Lazy<*>,
            p4: Continuation<*>?,
        ): Array<Any?>

        @JvmStatic
        private external fun `$ipp_pttp$COI`()

        @JvmStatic
        private external fun `$ipp_pttp$Efd682807`(
            p0: Any?,
            p1: Any?,
        )
    }
}
