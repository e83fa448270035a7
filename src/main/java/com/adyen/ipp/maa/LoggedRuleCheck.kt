/*
 * CheckRule built from a DeviceIntegrityCheck and a Logger, with a name, an isApplicable answer
 * that may be null, and a suspend evaluate.
 */
package com.adyen.ipp.maa

import com.adyen.ipp.core.logging.api.Logger

internal class LoggedRuleCheck(
    val rule: DeviceIntegrityCheck,
    val logger: Logger,
) : CheckRule {
    override val name: String
        get() = TODO()

    override fun isApplicable(input: CheckInput): Boolean? = TODO()

    override suspend fun evaluate(runner: SuspendCheckRunner): Any? = TODO()
}
