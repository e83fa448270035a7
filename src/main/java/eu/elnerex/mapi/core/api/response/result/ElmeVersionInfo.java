package eu.elnerex.mapi.core.api.response.result;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The terminal's version and security information.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class ElmeVersionInfo {

    private Boolean hasMonetaryTransactions;
    private String hostVersion;
    private String keyGenerationNumber;
    private String keyVersionNumber;
    private String pCIVersion;
    private String productTableVersion;
    private String ramSize;
    private String serialNumber;
    private String skState;
    private String terminalLocks;
    private String terminalSecurityState;
    private String traceNumber;
    private String unauthorizedOfflineTransactionCount;
    private String unauthorizedOfflineTransactions;
    private String version;
}
