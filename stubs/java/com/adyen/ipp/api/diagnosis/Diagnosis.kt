// Stand-in for the Adyen Tap to Pay SDK (private, runs on the phone's NFC; not served): a nexo
// DiagnosisRequest and the DiagnosisResponse that InPersonPayments.performDiagnosis returns.
package com.adyen.ipp.api.diagnosis

import com.adyen.ipp.api.Nexo
import org.json.JSONObject

class DiagnosisRequest private constructor(internal val nexo: JSONObject) {
    companion object {
        fun create(nexoRequest: String): Result<DiagnosisRequest> =
            Nexo.request(nexoRequest, "DiagnosisRequest").map { DiagnosisRequest(it) }
    }
}

class DiagnosisResult(val data: String)
