/*
 * XML-mapped token entry whose accessors are written by hand, so the purpose stays a raw string on
 * the wire and is converted only when read.
 */
package eu.elnerex.mapi.core.api.request;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.org.simpleframework.xml.Attribute;
import lombok.Builder;

public class TokenItem {

    @XmlAttribute(name = "TokenPurpose")
    @Attribute(name = "TokenPurpose", required = false)
    private String tokenPurpose;

    @XmlAttribute(name = "Token")
    @Attribute(name = "Token", required = false)
    private String token;

    @XmlAttribute(name = "SecretID")
    @Attribute(name = "SecretID", required = false)
    private String secretID;

    public static TokenItemBuilder builder() {
        return new TokenItemBuilder();
    }

    /**
     * Private no-argument constructor for the XML libraries, which create the object by
     * reflection.
     */
    private TokenItem() {
    }

    @Builder
    private TokenItem(
        final String tokenPurpose,
        final String token,
        final String secretID
    ) {
        this.tokenPurpose = tokenPurpose;
        this.token = token;
        this.secretID = secretID;
    }

    public String token() {
        return token;
    }

    public String secretID() {
        return secretID;
    }

    /**
     * Converts the stored string through TokenPurpose.byValue on every call instead of caching the
     * result.
     */
    public TokenPurpose tokenPurpose() { return TokenPurpose.byValue(tokenPurpose); }
}
