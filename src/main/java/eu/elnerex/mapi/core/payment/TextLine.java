package eu.elnerex.mapi.core.payment;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * One line of terminal or receipt text, with the height the terminal asks it to be printed in.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@ToString
public class TextLine {

    private final String text;
    private final TextlineFormatting height;

    public TextLine(String text) {
        this(text, TextlineFormatting.NORMAL);
    }
}
