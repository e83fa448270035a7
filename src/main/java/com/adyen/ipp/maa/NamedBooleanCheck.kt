/*
 * CheckRule over a RemoteCheckSource and an inverted flag; isApplicable may answer null, and
 * evaluate suspends on a SuspendCheckRunner.
 */
package com.adyen.ipp.maa

internal class NamedBooleanCheck(
    val source: RemoteCheckSource,
    val inverted: Boolean,
) : CheckRule {
    override val name: String
        get() = TODO()

    override fun isApplicable(input: CheckInput): Boolean? = TODO()

    override suspend fun evaluate(runner: SuspendCheckRunner): Any? = TODO()
}
