/*
 * Holds one block of terminal output, mapped to and from XML by Simple XML annotations. Device
 * target and result are attributes; the text lines, QR code and digital receipt expiry are child
 * elements, and every part is optional. The serializer fills the fields through the no-arg
 * constructor, while code builds instances with the full constructor, and the accessors only
 * return the stored values.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.api.response.result.DeviceTarget;

import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.ElementList;

import java.util.ArrayList;
import java.util.List;

public class Output {

    @Attribute(name = "OutDeviceTarget", required = false)
    private DeviceTarget deviceTarget;

    @Attribute(name = "OutResult", required = false)
    private String result;

    /**
     * inline puts each line in its own TextLine element directly under Output, with no wrapping
     * list element.
     */
    @ElementList(entry = "TextLine", inline = true, required = false)
    private List<String> textLines = new ArrayList<>();

    @Element(name = "QRCode", required = false)
    private String qrCode;

    @Element(name = "DigitalReceiptURLExpirationDate", required = false)
    private String digitalReceiptUrlExpirationDate;

    /**
     * The list is stored as passed, so a null argument replaces the empty default.
     */
    public Output(final DeviceTarget deviceTarget, final String result, final List<String> textLines, final String qrCode, final String digitalReceiptUrlExpirationDate) {
        this.deviceTarget = deviceTarget;
        this.result = result;
        this.textLines = textLines;
        this.qrCode = qrCode;
        this.digitalReceiptUrlExpirationDate = digitalReceiptUrlExpirationDate;
    }

    public Output() {
        // for serializer.
    }

    public DeviceTarget deviceTarget() {
        return deviceTarget;
    }

    public String result() {
        return result;
    }

    public List<String> textLines() {
        return textLines;
    }

    public String qrCode() {
        return qrCode;
    }

    public String digitalReceiptUrlExpirationDate() {
        return digitalReceiptUrlExpirationDate;
    }

    @Override
    public String toString() {
        // Prints only the text lines and device target, leaving out the result, the QR code and
        // the expiry.
        return "Output{textLines=" + textLines + ", deviceTarget='" + deviceTarget + "'}";
    }
}
