/*
 * Reads the terminal's DeviceRequest from XML and tells the flows which device it targets. The is…
 * methods look only at Output's device target or at whether an Input is present. The two
 * constructors serve the XML library and code that builds a request directly.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.api.response.result.DeviceTarget;

import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.Namespace;
import hidden.org.simpleframework.xml.NamespaceList;
import hidden.org.simpleframework.xml.Root;
import hidden.org.simpleframework.xml.Text;

/**
 * The terminal's request to a device of the POS: text for a display or a printer (Output), or a
 * prompt for the cashier's input (Input).
 */
@NamespaceList(value = {
        @Namespace(reference = "http://www.nrf-arts.org/IXRetail/namespace")
})
@Root(name = "DeviceRequest")
public class DeviceRequest {

    // Kept as the raw string: DeviceResponse.from echoes it back unchanged.
    @Attribute(name = "RequestType", required = false)
    private String requestType;
    @Attribute(name = "WorkstationID", required = false)
    private String workstationId;
    @Attribute(name = "RequestID", required = false)
    private String requestId;
    // Echoed in the DeviceResponse with the request id, so the terminal can pair the answer with
    // the request.
    @Attribute(name = "SequenceID", required = false)
    private String sequenceId;
    @Element(name = "Output", required = false)
    private Output output;
    @Element(name = "Input", required = false)
    private Input input;

    public DeviceRequest() {
        // for serializer.
    }

    public DeviceRequest(String requestType, String workstationId, String requestId, String sequenceId, Output output, Input input) {
        this.requestType = requestType;
        this.workstationId = workstationId;
        this.requestId = requestId;
        this.sequenceId = sequenceId;
        this.output = output;
        this.input = input;
    }

    public String requestType() {
        return requestType;
    }

    public String workstationId() {
        return workstationId;
    }

    public String requestId() {
        return requestId;
    }

    public String sequenceId() {
        return sequenceId;
    }

    public Output output() {
        return output;
    }

    public Input input() {
        return input;
    }

    private boolean isOutputTo(DeviceTarget target) {
        // Equals is called on the target constant, so an Output without a device target gives
        // false rather than an exception.
        return output != null && target.equals(output.deviceTarget());
    }

    public boolean isDisplayOut() {
        // Either display counts. CardReadStateMachine uses this to choose between showing the text
        // and replying at once.
        return isOutputTo(DeviceTarget.CASHIER_DISPLAY) || isOutputTo(DeviceTarget.CUSTOMER_DISPLAY);
    }

    public boolean isPrinterOut() {
        return isOutputTo(DeviceTarget.PRINTER);
    }

    public boolean isPrinterReceiptOutput() {
        return isOutputTo(DeviceTarget.PRINTER_RECEIPT);
    }

    public boolean isInput() {
        // True whenever an Input element came, even one without a Command.
        return input != null;
    }

    @Override
    public String toString() {
        return "DeviceRequest{requestType=" + requestType + ", requestId=" + requestId + ", output=" + output + ", input=" + input + "}";
    }

    /** A prompt: the command the cashier answers and how long the answer may be. */
    public static class Input {
        @Attribute(name = "InDeviceTarget", required = false)
        private String inDeviceTarget;
        @Element(name = "Command", required = false)
        private Command command;

        public String command() {
            return command == null ? null : command.text;
        }

        public int length() {
            // A missing Command or Length gives 0, so callers get an int without null checks.
            return command == null || command.length == null ? 0 : command.length;
        }

        @Override
        public String toString() {
            return "Input{command=" + command() + "}";
        }
    }

    /** The prompt's command text with its Length. */
    public static class Command {
        /**
         * Boxed, so an absent attribute stays null and can be told apart from a sent 0.
         */
        @Attribute(name = "Length", required = false)
        private Integer length;
        @Text(required = false)
        private String text;
    }
}
