/*
 * Security check detector whose name, evaluation and execution are all native. The constructor
 * supplies the policy state, installation id, time and host app data those natives can use.
 * Loading the companion triggers the native library load.
 */
package com.adyen.ipp.maa

import com.adyen.ipp.core.api.android.HostAppInfo
import com.adyen.ipp.core.api.android.SystemTime
import com.adyen.ipp.networking.api.authentication.domain.InstallationIdRepository
import ipp_maa.Loader

class InstallationCheckDetector(
    private val stateSource: SecurityPolicyStateSource,
    private val installationIdRepository: InstallationIdRepository,
    private val systemTime: SystemTime,
    private val hostAppInfo: HostAppInfo,
) : SecurityCheckDetector {
    override val name: String
        external get

    /**
     * An overload taking a set of inputs, not part of the SecurityCheckDetector contract, unlike
     * the single-input evaluate below.
     */
    external suspend fun evaluate(checkInputs: Set<*>): Any?

    override external fun evaluate(input: CheckInput): Boolean?

    override suspend external fun execute(context: CheckContext): Any?

    companion object {
        init {
            // loads the native implementations of this class
            Loader.l(1145475574)
        }
    }
}
