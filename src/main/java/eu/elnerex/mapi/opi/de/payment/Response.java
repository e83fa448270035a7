/*
 * Abstract base for parsed XML responses, holding a required OverallResult attribute, an optional
 * RequestType attribute and an optional OriginalHeader element.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.payment.OriginalHeader;
import eu.elnerex.mapi.core.requests.ResultState;

import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;

public abstract class Response {

    @Element(name = "OriginalHeader", required = false)
    protected OriginalHeader originalHeader;
    /**
     * Mandatory in Simple's mapping, unlike the other two members.
     */
    @Attribute(name = "OverallResult")
    protected ResultState overallResult;
    @Attribute(name = "RequestType", required = false)
    protected RequestType requestType;

    /**
     * Reads through the accessor methods rather than the fields, so a subclass that overrides an
     * accessor changes what is printed.
     */
    public String toString() {
        ResultState overallResult = this.overallResult();
        RequestType requestType = this.requestType();
        OriginalHeader originalHeader = this.originalHeader();
        return "Response(overallResult=" + overallResult + ", requestType=" + requestType + ", originalHeader=" + originalHeader + ")";
    }

    public ResultState overallResult() {
        return this.overallResult;
    }

    public RequestType requestType() {
        return this.requestType;
    }

    public OriginalHeader originalHeader() {
        return this.originalHeader;
    }
}
