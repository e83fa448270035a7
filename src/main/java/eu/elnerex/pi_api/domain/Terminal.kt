package eu.elnerex.pi_api.domain

/**
 * The terminal a pi_api request is for, as its requests carry it; requests extend it.
 */
open class Terminal(
    val ipAddress: String?,
    val socketMode: String?,
    val terminalOperatingEnvironment: String?,
    val terminalAccessProtocol: String?,
    val languageCode: String?,
    val shiftNumber: Int?,
    val workstationId: String?
)
