package eu.elnerex.mapi.core.terminal;

/**
 * The language the terminal talks to the cashier in; value() is the code sent to it.
 */
public enum LanguageCode {
    EN("en"), DE("de"), NL("nl"), FR("fr");

    private final String value;

    LanguageCode(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
