package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Root;
import hidden.org.simpleframework.xml.Text;

/**
 * The status of one card reader in a terminal's OverallStatus: the reader's name and its state.
 */
@Root(name = "ReaderStatus")
public class ReaderStatus {

    @Attribute(name = "Reader", required = false)
    private String reader;

    @Text(required = false)
    private String value;

    public String getReader() {
        return reader;
    }

    public String getValue() {
        return value;
    }
}
