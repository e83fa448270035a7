// Stand-in for the Adyen Java API library (not served): the key a terminal shares with the
// point of sale; the message keys are derived from its passphrase (see TerminalMessageProtection).
package com.adyen.model.terminal.security;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SecurityKey {
    private String keyIdentifier;
    private String passphrase;
    private Integer keyVersion;
    private Integer adyenCryptoVersion;
}
