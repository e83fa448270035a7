package eu.elnerex.pi_api.domain

/**
 * A request that names only the terminal (e.g. cancel).
 */
class TerminalRequest(terminal: Terminal?) : Terminal(
    terminal?.ipAddress, terminal?.socketMode,
    terminal?.terminalOperatingEnvironment, terminal?.terminalAccessProtocol,
    terminal?.languageCode, terminal?.shiftNumber, terminal?.workstationId
)
