/*
 * Gives a terminal state machine a delegate and the step that shows the terminal's display text.
 * displayOutput copies the text lines of the current device request and posts them to the delegate
 * on the main loop scheduler. The delegate receives them through whichever delegate interface it
 * implements. The machine then moves on to answer the request. latchCountdown releases the latch
 * that the base class waits on, when one exists.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.core.payment.CardReadDelegate;
import eu.elnerex.mapi.core.payment.TextLine;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A state machine that reports to a delegate D and shows the terminal's display output to it.
 */
public abstract class OpiOutputStateMachine<D> extends OpiStateMachine {

    /**
     * D has no bound, so displayOutput finds out at run time which delegate interface this object
     * implements.
     */
    protected D delegate;
    protected AndroidMainLoopScheduler androidMainLoopSchedulerInstance = AndroidMainLoopScheduler.instance();

    public OpiOutputStateMachine(XmlSerializer serializer, OpiService opiService, ExternalTerminal terminal) {
        super(serializer, opiService, terminal);
    }

    /**
     * Hands the display lines of the current device request to the delegate, then answers the
     * request.
     */
    protected void displayOutput() {
        // Any null along request, output or text lines gives an empty list, so the delegate is
        // still called, with no lines; otherwise the lines are copied into a new list.
        List<String> lines = deviceRequest != null && deviceRequest.output() != null && deviceRequest.output().textLines() != null
                ? new ArrayList<>(deviceRequest.output().textLines()) : new ArrayList<>();
        List<TextLine> textLines = lines.stream().map(TextLine::new).collect(Collectors.toList());
        // Read into a local before posting, so the posted task uses the delegate set now even if
        // the field changes before the main loop runs it.
        D d = delegate;
        // TerminalDelegate is tested before PaymentDelegate, so a delegate that implements both
        // gets only the terminal calls. A CardReadDelegate gets only the TextLine list, and any
        // other type gets nothing.
        androidMainLoopSchedulerInstance.execute(() -> {
            if (d instanceof TerminalDelegate) {
                ((TerminalDelegate) d).showTerminalOutput(lines);
                ((TerminalDelegate) d).showTerminalOutputLines(textLines);
            } else if (d instanceof PaymentDelegate) {
                ((PaymentDelegate) d).showTerminalOutput(lines);
                ((PaymentDelegate) d).showTerminalOutputLines(textLines);
            } else if (d instanceof CardReadDelegate) {
                ((CardReadDelegate) d).showTerminalOutputLines(textLines);
            }
        });
        // The move follows the posting at once and does not wait for the main loop, so answering
        // the terminal never depends on the delegate's work.
        moveTo(State.SEND_DEVICE_RESPONSE);
    }

    /** Lets the thread waiting for the terminal's message go on. */
    protected void latchCountdown() {
        // A null latch is skipped, so a call made when no latch is set does nothing.
        if (latch != null) {
            latch.countDown();
        }
    }
}
