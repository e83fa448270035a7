/*
 * Holds a terminal's status answer, which Simple XML fills from the OverallStatus element and its
 * attributes. Every field is optional, so an absent attribute or element leaves its field unset.
 * Most accessors return the stored text as is. terminalState and terminalAction turn their text
 * into enums on each call.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.api.response.result.TerminalAction;
import eu.elnerex.mapi.core.api.response.result.TerminalState;

import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.ElementList;
import hidden.org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * A terminal's status answer: what it is, its configuration, its state and that of its card
 * readers and printer.
 */
@Root(name = "OverallStatus")
public class OverallStatus {

    @Element(name = "Identification", required = false)
    private Identification identification;
    /**
     * inline means the ReaderStatus elements sit directly under OverallStatus with no wrapping
     * element; the list starts empty.
     */
    @ElementList(entry = "ReaderStatus", inline = true, required = false)
    private List<ReaderStatus> readerStatusList = new ArrayList<>();
    @Attribute(name = "ConfigurationName", required = false)
    private String configurationName;
    @Attribute(name = "ConfigurationVersion", required = false)
    private String configurationVersion;
    /**
     * Stored as text and converted only when terminalState() is called; terminalAction below is
     * handled the same way.
     */
    @Attribute(name = "TerminalState", required = false)
    private String terminalState;
    @Attribute(name = "TerminalAction", required = false)
    private String terminalAction;
    @Attribute(name = "LocalPrinterStatus", required = false)
    private String localPrinterStatus;

    public Identification identification() {
        return identification;
    }

    public List<ReaderStatus> readerStatusList() {
        return readerStatusList;
    }

    public String configurationName() {
        return configurationName;
    }

    public String configurationVersion() {
        return configurationVersion;
    }

    /**
     * The mapping from text to state is left entirely to TerminalState.findByValue.
     */
    public TerminalState terminalState() {
        return TerminalState.findByValue(terminalState);
    }

    public TerminalAction terminalAction() {
        // Matches on the constant's name, ignoring case, so the text "abc" would match a constant
        // named ABC.
        for (TerminalAction action : TerminalAction.values()) {
            if (action.name().equalsIgnoreCase(terminalAction)) {
                return action;
            }
        }
        // Reached when no constant matches, and also when the attribute is absent, since
        // equalsIgnoreCase(null) is false.
        return null;
    }

    public String localPrinterStatus() {
        return localPrinterStatus;
    }

    /** The terminal's hardware and serial number. */
    public static class Identification {
        @Attribute(name = "Hardware", required = false)
        private String hardware;
        @Attribute(name = "SerialNumber", required = false)
        private String serialNumber;

        public String hardware() {
            return hardware;
        }

        public String serialNumber() {
            return serialNumber;
        }
    }
}
