/*
 * CheckRule built from two InfoFetcher sources, with a name, an applicability answer that may be
 * null, and a suspend evaluation.
 */
package com.adyen.ipp.maa

internal class AndCheck(
    val first: InfoFetcher,
    val second: InfoFetcher,
) : CheckRule {
    override val name: String
        get() = TODO()

    override fun isApplicable(input: CheckInput): Boolean? = TODO()

    override suspend fun evaluate(runner: SuspendCheckRunner): Any? = TODO()
}
