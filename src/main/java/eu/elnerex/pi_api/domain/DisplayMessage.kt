package eu.elnerex.pi_api.domain

/**
 * A message to be displayed.
 */
class DisplayMessage {
    /**
     * The text that should be displayed.
     */
    private var text: String? = null

    /**
     * The message identifier.
     */
    private var textId: String? = null

    /**
     * Defines the language code of the text.
     */
    private var languageCode: String? = null

    /**
     * The message that should be displayed.
     */
    private var displayText: String? = null

    /**
     * Nulls print as null. Every field except text is wrapped in single quotes, so an unset one
     * shows as 'null'.
     */
    override fun toString(): String {
        return "DisplayMessage(text=$text, textId='$textId', languageCode='$languageCode', displayText='$displayText')"
    }


}
