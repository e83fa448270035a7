/*
 * Holds an AttestationDataKeyManager and a Logger for its suspend verify call; the static
 * formatCertificate turns a single Certificate into a CharSequence.
 */
package com.adyen.ipp.maa

import com.adyen.ipp.core.logging.api.Logger
import com.adyen.ipp.networking.api.attestation.AttestationDataKeyManager

import java.security.cert.Certificate

internal class CertificateVerifier(
    val keyManager: AttestationDataKeyManager,
    val logger: Logger,
) {
    suspend fun verify(): Any? = TODO()

    private companion object {
        @JvmStatic
        fun formatCertificate(certificate: Certificate): CharSequence = TODO()
    }
}
