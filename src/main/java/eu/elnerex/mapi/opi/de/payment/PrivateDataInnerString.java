/*
 * Carries raw text as the body of a PrivateData XML element through the Simple framework, where a
 * PrivateData value is expected; instances come from the builder or the one-argument constructor.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.api.response.result.privateData.PrivateData;

import hidden.org.simpleframework.xml.Root;
import hidden.org.simpleframework.xml.Text;

@Root(name = "PrivateData")
public class PrivateDataInnerString implements PrivateData {
    /**
     * Optional, so a PrivateData element without text is accepted and leaves this null.
     */
    @Text(required = false)
    private String innerContent;

    public PrivateDataInnerString() {
    }

    public static PrivateDataInnerStringBuilder builder() {
        return new PrivateDataInnerStringBuilder();
    }

    public static class PrivateDataInnerStringBuilder {
        private String innerContent;

        /**
         * Package-private, so outside code gets builders through builder().
         */
        PrivateDataInnerStringBuilder() {
        }

        public PrivateDataInnerString build() {
            return new PrivateDataInnerString(this.innerContent);
        }

        public PrivateDataInnerStringBuilder innerContent(String innerContent) {
            this.innerContent = innerContent;
            return this;
        }

        public String toString() {
            return "PrivateDataInnerString.PrivateDataInnerStringBuilder(innerContent=" + this.innerContent + ")";
        }
    }

    public PrivateDataInnerString(String innerContent) {
        this.innerContent = innerContent;
    }
}
