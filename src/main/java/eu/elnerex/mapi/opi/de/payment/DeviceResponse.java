/*
 * Builds the POS's DeviceResponse to a terminal DeviceRequest. from copies the request's type, id
 * and sequence id, sets OverallResult to Aborted or Success, and confirms any Output to the same
 * device target with Success. It adds an Input element only when an input value or a command is
 * given. A null request still gives a response, with only the workstation and result set.
 */
package eu.elnerex.mapi.opi.de.payment;

import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.Namespace;
import hidden.org.simpleframework.xml.NamespaceList;
import hidden.org.simpleframework.xml.Root;
import hidden.org.simpleframework.xml.Text;

/**
 * The POS's answer to a DeviceRequest: the same request type and ids, the overall result (Success,
 * or Aborted when the cashier aborted) and, to a prompt, the input given.
 */
@NamespaceList(value = {
        @Namespace(reference = "http://www.nrf-arts.org/IXRetail/namespace")
})
@Root(name = "DeviceResponse")
public class DeviceResponse {

    @Attribute(name = "RequestType", required = false)
    private String requestType;
    @Attribute(name = "WorkstationID", required = false)
    private String workstationId;
    @Attribute(name = "RequestID", required = false)
    private String requestId;
    @Attribute(name = "SequenceID", required = false)
    private String sequenceId;
    // The only attribute declared required, and from always sets it.
    @Attribute(name = "OverallResult")
    private String overallResult;
    @Element(name = "Output", required = false)
    private Output output;
    @Element(name = "Input", required = false)
    private InputResult input;

    public DeviceResponse() {
        // for serializer.
    }

    public static DeviceResponse from(DeviceRequest request, String input, boolean abort, String workstationId) {
        // No command: the Input element then carries only the value, and is left out when the
        // value is null too. For example, CardReadStateMachine's (request, null, false, id) gives
        // a Success response with no Input.
        return from(request, input, abort, null, workstationId);
    }

    public static DeviceResponse from(DeviceRequest request, String input, boolean abort, String command, String workstationId) {
        DeviceResponse response = new DeviceResponse();
        response.workstationId = workstationId;
        response.overallResult = abort ? "Aborted" : "Success";
        if (request != null) {
            response.requestType = request.requestType();
            response.requestId = request.requestId();
            response.sequenceId = request.sequenceId();
            if (request.output() != null) {
                // The output is confirmed to the device target the request named, for example the
                // cashier display.
                response.output = new Output(request.output().deviceTarget(), "Success", null, null, null);
            }
        }
        // Either part alone is enough for an Input element. An answer to a prompt with no command
        // gives an element with just the text value.
        if (input != null || command != null) {
            response.input = new InputResult(command, input);
        }
        return response;
    }

    public String requestId() {
        return requestId;
    }

    public String overallResult() {
        return overallResult;
    }

    public String inputValue() {
        // Null when the response carries no Input element.
        return input == null ? null : input.value;
    }

    /** The cashier's answer to a prompt. */
    public static class InputResult {
        @Attribute(name = "Command", required = false)
        private String command;
        @Text(required = false)
        private String value;

        /**
         * Public and empty so the XML library can create the object when reading.
         */
        public InputResult() {
        }

        InputResult(String command, String value) {
            this.command = command;
            this.value = value;
        }
    }
}
