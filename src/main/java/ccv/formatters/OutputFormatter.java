/*
 * Renders terminal output as text and sends every piece of it through one OutputAppender given at
 * construction, so the caller decides where the text ends up. The ticket methods first find the
 * longest non-empty line. They then draw a zigzag cut-off rule, frame each line between pipe
 * borders padded to a shared width, and draw the rule again. The print methods write three blank
 * lines and then either the value or a fixed fallback message when the value is null.
 */
package ccv.formatters;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.Result;
import eu.elnerex.mapi.core.payment.TextLine;
import eu.elnerex.mapi.core.requests.ResultState;

import hidden.org.apache.commons.lang3.StringUtils;

import java.util.List;
import java.util.stream.Collectors;

public class OutputFormatter {
    public interface OutputAppender {
        void append(String message);
    }

    /**
     * Sole output sink; nothing is buffered here, so text appears in exactly the order the append
     * calls are made.
     */
    private final OutputAppender appender;

    public OutputFormatter(OutputAppender appender) {
        this.appender = appender;
    }

    public void printTicket(List<String> lines) {
        // Width is the longest non-empty line plus two; e.g. lines "AB" and "HELLO" give 5 + 2 =
        // 7, and an empty list gives 2.
        int maxWidth = getMaxWidth(lines) + 2;
        printCutoffLine(appender, maxWidth);
        lines.forEach(s -> {
            // Padding is maxWidth minus the line length, cut from a fixed blank literal, so every
            // row's content spans maxWidth columns and the right borders line up; "AB" at width 7
            // gets 5 spaces. maxWidth must not exceed that literal's length, or substring throws.
            appender.append(String.format("| %s%s |\n", s, "                                                                                  ".substring(0, maxWidth - s.length())));
        });
        printCutoffLine(appender, maxWidth);
    }

    public void printTicketLines(List<TextLine> lines) {
        // Null texts can reach getMaxWidth here; it skips them through isNotEmpty.
        List<String> textLines = lines.stream().map(l -> l.text()).collect(Collectors.toList());
        int maxWidth = getMaxWidth(textLines) + 2;
        printCutoffLine(appender, maxWidth);
        lines.forEach(textLine -> {
            // A null text is printed as an empty row that is still fully padded to the shared
            // width.
            String text = textLine.text() == null ? "" : textLine.text();
            appender.append(String.format("| %s%s |\n", text, "                                                                                  ".substring(0, maxWidth - text.length())));
        });
        printCutoffLine(appender, maxWidth);
    }

    public void printResult(Result result) {
        appender.append("\n");
        appender.append("\n");
        appender.append("\n");
        if (result != null) {
            // The whole Result is written through its toString, with no trailing newline added.
            appender.append(result.toString());
        } else {
            appender.append("No PaymentResult received\n");
        }
    }

    public void printResultState(ResultState resultState) {
        appender.append("\n");
        appender.append("\n");
        appender.append("\n");
        if (resultState != null) {
            // Only the enum constant name is written, with no trailing newline.
            appender.append(resultState.name());
        } else {
            appender.append("No ResultState received\n");
        }
    }

    public void printError(MAPIError error) {
        appender.append("\n");
        appender.append("\n");
        appender.append("\n");
        if (error != null) {
            appender.append("The next error occured: " + error.name());
        } else {
            appender.append("No error received");
        }
    }

    public void print(String result) {
        appender.append("\n");
        appender.append("\n");
        appender.append("\n");
        if (result != null) {
            appender.append(result);
        } else {
            appender.append("No result received\n");
        }
    }

    private void printCutoffLine(OutputAppender appender, int length) {
        appender.append("\n");
        appender.append("\n");
        appender.append("\n");
        appender.append(" ");
        // Steps by two and includes length, so it writes length/2 + 1 pairs (integer division);
        // length 7 runs i = 0, 2, 4, 6, giving four pairs and eight characters after the leading
        // space.
        for (int i = 0; i <= length; i = i + 2) {
            appender.append("/\\");
        }
        appender.append("\n");
        appender.append("\n");
        appender.append("\n");
    }

    private int getMaxWidth(List<String> textLines) {
        int maxWidth = 0;
        for (String s : textLines) {
            // isNotEmpty skips null and empty strings, so a list holding only such lines yields 0.
            if (StringUtils.isNotEmpty(s) && s.length() > maxWidth) {
                maxWidth = s.length();
            }
        }
        return maxWidth;
    }
}
