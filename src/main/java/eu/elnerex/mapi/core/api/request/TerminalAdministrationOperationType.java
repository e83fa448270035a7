package eu.elnerex.mapi.core.api.request;

/**
 * Administration operations; description() is the private data type sent for it.
 */
public enum TerminalAdministrationOperationType {
    CONFIG_DATA("ConfigData");

    private final String description;

    TerminalAdministrationOperationType(String description) {
        this.description = description;
    }

    public String description() {
        return description;
    }
}
