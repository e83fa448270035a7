/*
 * Base XML request mapped with the Simple framework: identifying attributes plus optional POS
 * data, private data, total amount and agent elements, under the namespace reference declared on
 * the class. Subclasses extend it together with the generic Builder, which writes straight into
 * the protected fields of the instance it wraps.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.response.result.privateData.DefaultPrivateData;
import eu.elnerex.mapi.core.api.response.result.privateData.PrivateData;
import eu.elnerex.mapi.core.payment.Money;

import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.Namespace;
import hidden.org.simpleframework.xml.NamespaceList;
import hidden.org.simpleframework.xml.Root;

@NamespaceList(value = {
        @Namespace(reference = "http://www.nrf-arts.org/IXRetail/namespace")
})
@Root
public class Request {

    @Attribute(name = "ElmeTunnelCallback", required = false)
    protected String elmeTunnelCallback;

    @Attribute(name = "ElmePath", required = false)
    protected String elmePath;

    @Attribute(name = "RequestID", required = false)
    protected String requestId;

    // The only member without required = false, so Simple treats RequestType as mandatory.
    @Attribute(name = "RequestType")
    protected RequestType requestType;

    @Attribute(name = "WorkstationID", required = false)
    protected String workstationId;

    @Element(name = "POSdata", required = false)
    protected POSData posData;

    @Element(name = "PrivateData", required = false)
    protected PrivateData privateData;

    @Element(name = "TotalAmount", required = false)
    protected TotalAmount totalAmount;

    @Element(name = "Agent", required = false)
    protected String agent;

    public TotalAmount getTotalAmount() {
        return totalAmount;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getElmeTunnelCallback() {
        return elmeTunnelCallback;
    }

    public String getElmePath() {
        return elmePath;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    public String getWorkstationId() {
        return workstationId;
    }

    public POSData getPosData() {
        return posData;
    }

    public PrivateData getPrivateData() {
        return privateData;
    }

    public String getAgent() {
        return agent;
    }

    // B is the concrete builder type and C the request being filled; each setter casts this to B
    // unchecked, so chained calls keep the subclass builder type. No build method is declared
    // here, and requestId, elmePath and requestType have no setters in this class.
    public static class Builder<B, C extends Request> {

        protected C instance;

        public Builder(C instance) {
            this.instance = instance;
        }

        public B elmeTunnelCallback(String elmeTunnelCallback) {
            instance.elmeTunnelCallback = elmeTunnelCallback;
            return (B) this;
        }

        public B workstationId(String workstationId) {
            instance.workstationId = workstationId;
            return (B) this;
        }

        public B posData(POSData posData) {
            instance.posData = posData;
            return (B) this;
        }

        /**
         * Accepts only DefaultPrivateData, although the field holds any PrivateData.
         */
        public B privateData(DefaultPrivateData privateData) {
            instance.privateData = privateData;
            return (B) this;
        }

        /**
         * A null amount leaves totalAmount as it was; otherwise a new TotalAmount replaces any
         * earlier one, taking the value and the code from getCurrencyCode, so euros become EUR.
         */
        public B amount(Money amount) {
            if (amount != null) {
                instance.totalAmount = new TotalAmount();
                instance.totalAmount.amount(amount.value());
                instance.totalAmount.currency(amount.currency().getCurrencyCode());
            }
            return (B) this;
        }

        public B agent(String agent) {
            instance.agent = agent;
            return (B) this;
        }
    }
}
